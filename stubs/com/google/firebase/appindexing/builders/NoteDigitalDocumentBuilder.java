// Stand-in for Firebase App Indexing's NoteDigitalDocumentBuilder.
package com.google.firebase.appindexing.builders;

public final class NoteDigitalDocumentBuilder extends IndexableBuilder<NoteDigitalDocumentBuilder> {
    NoteDigitalDocumentBuilder() {
        super("NoteDigitalDocument");
    }

    public NoteDigitalDocumentBuilder setText(String text) {
        return putValue("text", text);
    }
}
