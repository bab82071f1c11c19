/*
 * A page form's text field: carries the field name beside its label, holds at least 64 characters,
 * and reports its text as value.
 */
import javax.microedition.lcdui.TextField;

/// Поле ввода формы страницы.
final class FormField extends TextField
{
	private final String name;

	public FormField(String name, String label, String value)
	{
		super(label, value, Math.max(64, value.length()), TextField.ANY);
		this.name = name;
	}

	public final String getName()
	{
		return name;
	}

	public final String getValue()
	{
		return getString();
	}
}
