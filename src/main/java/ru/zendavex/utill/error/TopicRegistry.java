/*
 * Keeps two in-memory lookups keyed by each object's getSku() value: SkuDetails entries as
 * categories and Purchase entries as topics, with a topic belonging to a category when its
 * getItemType() equals the category name.
 */
package ru.zendavex.utill.error;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicRegistry {
    Map<String, SkuDetails> categories;
    Map<String, Purchase> topics;

    public TopicRegistry() {
        this.categories = new HashMap();
        this.topics = new HashMap();
    }

    public SkuDetails getCategory(String categoryName) {
        return this.categories.get(categoryName);
    }

    public Purchase getTopic(String topicName) {
        return this.topics.get(topicName);
    }

    public void removeTopic(String key) {
        if (this.topics.containsKey(key)) {
            this.topics.remove(key);
        }
    }

    /**
     * Scans every topic; the result order follows HashMap iteration and so is unspecified, and an
     * empty list comes back when nothing matches.
     */
    List<String> getTopicNames(String categoryName) {
        List<String> filtered = new ArrayList();
        for (Purchase t : this.topics.values()) {
            if (t.getItemType().equals(categoryName)) {
                filtered.add(t.getSku());
            }
        }
        return filtered;
    }

    /**
     * A second object with the same sku replaces the first in the map.
     */
    public void addCategory(SkuDetails category) {
        this.categories.put(category.getSku(), category);
    }

    public void addTopic(Purchase topic) {
        this.topics.put(topic.getSku(), topic);
    }
}
