package apps.utils;

import java.util.regex.Pattern;

public class CommonUtil {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** True for a well-formed e-mail address. */
	public static boolean emailFormat(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
