/*
 * Holds a non-null dictionary path and its priority, both final once constructed.
 */
package config;

public class AuxDictionary {
    private final String path;
    private final int priority;
    
    public AuxDictionary(String a_path, int a_priority) {
        if(a_path == null) {
            throw new NullPointerException("a_path is null.");
        }
        path = a_path;
        priority = a_priority;
    }
    
}
