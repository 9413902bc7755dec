package dbutil.lib;

import java.util.Comparator;

/*****************************************************************************
 * ColumnComparator
 *
 */

public class ColumnComparator implements Comparator<String[]> {
// parameters
int column=0;

/*****************************************************************************
 * ColumnComparator.ColumnComparator
 *
 * @param sortColumn
 */

public ColumnComparator(int sortColumn)
{
	// This is a zero-based array index. A row shorter than column+1 makes compare throw
	// ArrayIndexOutOfBoundsException.
	column=sortColumn;
}

/*****************************************************************************
 * ColumnComparator.compareColumn
 *
 * @param a
 * @param b
 * @return
 */

public int compareColumn(String a[],String b[])
{
	// Ordering is String.compareTo, which compares character codes. Numbers sort as text, so "10"
	// comes before "9" and "B" before "a". A null cell throws NullPointerException.
	return a[column].compareTo(b[column]);
}

/*****************************************************************************
 * ColumnComparator.compare
 *
 * @param a
 * @param b
 * @return
 */

@Override
public int compare(String a[],String b[])
{
	return compareColumn(a,b);
}

} // class ColumnComparator
