/*
 * Stand-in for the part of the server that runs a program: it opens a session on a data file (see
 * matrix.db.Context), creates <program>_mxJPO with the session and empty arguments, calls
 * mxMain(session, arguments) and prints the value returned.
 *
 *   ExecuteProgram <data file> <program> [arguments...]
 */
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {

	public static void main(String[] args) throws Throwable {
		if (args.length < 2) {
			System.err.println("Usage: ExecuteProgram <data file> <program> [arguments...]");
			System.exit(2);
		}
		Context context = new Context(args[0]);
		Class<?> program = Class.forName(args[1] + "_mxJPO");
		Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, new String[0]);
		String[] arguments = Arrays.copyOfRange(args, 2, args.length);
		try {
			Object returned = program.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, arguments);
			System.out.println(args[1] + " returned " + returned);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
