package app.keymap;

/**
 * Key mapper for MK16i, MK16a, SK17i and SK17a: their sliding keyboards send standard key
 * codes, which pass through unchanged.
 */
public class Mk16KeyMapper extends BaseKeyMapper {

}
