/**
 * Holds one set of web service call settings, fixed in the constructor and read back through
 * getters, since the class has no setters.
 */
public class WebServiceData {
	
	private String url,
	method,
	mediatype,
	encoding,
	basicUserPassword,
	soapAction,
	token;
	
	private Integer loopDelay;
	
	/**
	 * Stores each argument as given, with no checks, so any of them may be null.
	 */
	public WebServiceData(	String url, 
							String method,
							String mediatype,
							String encoding,
							String basicUserPassword,
							String soapAction,
							String token,
							Integer loopDelay) {
		this.url = url;
		this.method = method;
		this.mediatype = mediatype;
		this.encoding = encoding;
		this.basicUserPassword = basicUserPassword;
		this.soapAction = soapAction;
		this.token = token;
		this.loopDelay = loopDelay;
	}
	
	public String getUrl() {
		return url;
	}
	public String getMethod() {
		return method;
	}
	public String getMediatype() {
		return mediatype;
	}
	public String getEncoding() {
		return encoding;
	}
	public String getBasicUserPassword() {
		return basicUserPassword;
	}
	public String getSoapAction() {
		return soapAction;
	}
	public String getToken() {
		return token;
	}
	/**
	 * Returns an Integer that may be null, and unboxing a null into an int throws
	 * NullPointerException.
	 */
	public Integer getLoopDelay() {
		return loopDelay;
	}
}
