// Stand-in for the maker's logging library, which can't be had here. It holds only what
// NativeErasureCodeLoader calls and hands on to java.util.logging.
package s3.commons.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class S3Logger {

	public void error(String source, String message, Object[] params) {
		Logger.getLogger(source).log(Level.SEVERE, message + " " + Arrays.toString(params));
	}
}
