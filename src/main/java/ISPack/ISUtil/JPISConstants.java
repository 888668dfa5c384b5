package ISPack.ISUtil;

/**
 * The constants of ISPack, implemented by the transaction classes.
 */
public interface JPISConstants
{
}
