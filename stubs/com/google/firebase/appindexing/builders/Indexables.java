// Stand-in for Firebase App Indexing's Indexables: the two document builders the app uses.
package com.google.firebase.appindexing.builders;

public class Indexables {
    public static PersonBuilder personBuilder() {
        return new PersonBuilder();
    }

    public static NoteDigitalDocumentBuilder noteDigitalDocumentBuilder() {
        return new NoteDigitalDocumentBuilder();
    }
}
