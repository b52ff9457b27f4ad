import garlemex.RTEJava.Decoder;
import garlemex.RTEJava.Encoder;
import java.io.File;

/**
*<p><code>RTEExample</code> encodes a source file with a key file into an .rte
* file, decodes that .rte file into a folder and prints the restored file's path.
* <pre>java -cp target/classes example/RTEExample.java SOURCE KEY RTEFILE FOLDER</pre>
*/

public class RTEExample {

	/**
	 * Exits with status 2 unless given exactly four paths, before any file is read or written.
	 */
	public static void main(String args[]) throws Exception
	{
		if (args.length != 4)
		{
			System.err.println("usage: RTEExample source key rtefile folder");
			System.exit(2);
		}
		new Encoder().encode(new File(args[0]), new File(args[1]), new File(args[2]));
		// The same key file has to be passed to decode as to encode, since decoding checks it
		// against the header.
		File restored = new Decoder().decode(new File(args[2]), new File(args[1]),
			new File(args[3]));
		System.out.println(restored.getPath());
	}
}
