/*
 * Stand-in for the server's class of the same name, which the server hands to the programs: a list
 * of strings.
 */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
