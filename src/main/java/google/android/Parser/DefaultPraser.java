/*
 * Prints a fixed greeting line to standard output when run as a program.
 */
package google.android.Parser;

public class DefaultPraser
{
	public static void main(String[] args)
	{
		System.out.println("Hello, World !");
	}
}
