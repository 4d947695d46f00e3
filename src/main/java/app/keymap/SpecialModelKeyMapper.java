package app.keymap;

/**
 * Key mapper for IS11SH and IS14SH.
 */
public class SpecialModelKeyMapper extends TableKeyMapper {

}
