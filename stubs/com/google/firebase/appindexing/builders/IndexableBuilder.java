// Stand-in for Firebase App Indexing's IndexableBuilder: collects a document's properties.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.LinkedHashMap;
import java.util.Map;

public class IndexableBuilder<T extends IndexableBuilder<?>> {
    private final String type;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected IndexableBuilder(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    protected T putValue(String key, Object value) {
        properties.put(key, value);
        return (T) this;
    }

    public T put(String key, String... values) {
        return putValue(key, values);
    }

    public T put(String key, long... values) {
        return putValue(key, values);
    }

    public T setName(String name) {
        return putValue("name", name);
    }

    public T setUrl(String url) {
        return putValue("url", url);
    }

    public T setImage(String url) {
        return putValue("image", url);
    }

    public T setDescription(String description) {
        return putValue("description", description);
    }

    public Indexable build() {
        return new Indexable(type, new LinkedHashMap<>(properties));
    }
}
