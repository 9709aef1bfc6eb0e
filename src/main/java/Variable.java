/**
 * A script variable, defined by a '7' line and changed by '8'.
 */
public class Variable {
	public String name;
	public int value;
}
