// Stand-in for Minecraft's Identifier: namespace:path.
package net.minecraft;

public class class_2960 {
    private final String namespace;
    private final String path;

    /**
     * Any characters pass here, whereas Minecraft's Identifier throws on invalid ones.
     */
    public class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && toString().equals(id.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
