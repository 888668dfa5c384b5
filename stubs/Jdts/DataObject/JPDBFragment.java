// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A fragment row of a report.
 */
public class JPDBFragment
{

}
