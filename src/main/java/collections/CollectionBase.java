package collections;

/**
 * Base of the collection helper classes.
 */
abstract class CollectionBase {
}
