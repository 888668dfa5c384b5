package ISPack.ISUtil;

/**
 * The error codes of ISPack, implemented by the transaction classes.
 */
public interface JPISErrors
{
}
