/// Тексты обёртки.
final class Strings
{
	/**
	 * These literal constants are inlined into callers at compile time, so changes need
	 * recompiling them.
	 */
	static final String errorTitle = "Error";

	static final String errorMessage = "Could not connect to the server. Check the connection and try again.";

	static final String MENU_TITLE = "Menu";
}
