/*
 * Base fields shared by point types: id, flag bits, index and name.
 */
package unnamed;

public class Point
{
	public int										pointId;
	public int										flags;
	public int										index	=	-1;
	public String 								name	=	"";

}
