/*
 * A checked exception that carries only its message, with no cause.
 */
package config;

/**
 * Thrown when the editor refuses characters of the composing text.
 */
public class ComposingException extends Exception {
    public ComposingException(String message) {
        super(message);
    }
}
