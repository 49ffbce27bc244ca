package com.galnoren.tdb.util.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Alipay SDK's result string resultStatus={..};memo={..};result={..} split into its parts
 * ("9000" paid, "8000" being confirmed, anything else failed).
 */
public class Result {
	private static final Pattern PART = Pattern.compile(
			"(?:^|;)(resultStatus|memo|result)=\\{(.*?)\\}(?=;(?:resultStatus|memo|result)=\\{|$)", Pattern.DOTALL);

	public String resultStatus = "";
	public String result = "";
	public String memo = "";

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		Matcher m = PART.matcher(rawResult);
		while (m.find()) {
			if (m.group(1).equals("resultStatus")) {
				resultStatus = m.group(2);
			} else if (m.group(1).equals("memo")) {
				memo = m.group(2);
			} else {
				result = m.group(2);
			}
		}
	}
}
