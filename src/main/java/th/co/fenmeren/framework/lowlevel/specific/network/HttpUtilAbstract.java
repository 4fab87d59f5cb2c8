/*
 * Gives GET and POST entry points over one abstract request method that subclasses implement, plus
 * helpers that read a response stream. doGet moves the query into the URL, while doPost passes a
 * body and optional name-value pairs straight through. String queries become bytes in the platform
 * default charset before the abstract doRequest builds the HttpUtilData.
 */
package th.co.fenmeren.framework.lowlevel.specific.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class HttpUtilAbstract {
	
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

    public HttpUtilData doPost(String url, String query, List<NameValuePair> nameValuePairs, Hashtable headersTable) throws IOException,
			Exception {
		return doRequest(url, query, nameValuePairs, METHOD_POST, headersTable);
	}
    
    public HttpUtilData doPost(String url, byte[] query, Hashtable headersTable) throws IOException,
			Exception {
		return doRequest(url, query, null, METHOD_POST, headersTable);
	}

	public HttpUtilData doGet(String url, String query, Hashtable headersTable) throws IOException, Exception {
		// An empty query leaves the URL unchanged, and a null query throws NullPointerException
		// here.
		if (query.length() > 0) {
			url = url + "?" + query;
		}

		// The query is now in the URL, so the body is empty and no name-value pairs go with it.
		return doRequest(url, "", METHOD_GET, headersTable);
	}
    
    public HttpUtilData doRequest(String url, String query, int requestMethod, Hashtable headersTable) throws IOException, Exception{
        
		return doRequest(url, query.getBytes(), null, requestMethod, headersTable);		
	}
    
    public HttpUtilData doRequest(String url, String query, List<NameValuePair> nameValuePairs, int requestMethod, Hashtable headersTable) throws IOException, Exception{
        
		return doRequest(url, query.getBytes(), nameValuePairs, requestMethod, headersTable);
	}

	public abstract HttpUtilData doRequest(String url, byte[] query, List<NameValuePair> nameValuePairs, int requestMethod, Hashtable headersTable) throws IOException, Exception;
	
	/**
	 * Reads to end of stream, mapping each byte value to the char with the same code, as
	 * ISO-8859-1 does.
	 */
	protected static String getUpdatesString(InputStream is) throws IOException {

        StringBuffer stb = new StringBuffer();
        try {

            while (true) {
                int ch = is.read();
                if (ch == -1) {
                    break;
                }
                stb.append((char) ch);
            }

        } catch (IOException e) {
            throw e;
        }

        return stb.toString();

    }

    protected static byte[] getUpdatesByte(InputStream is) throws IOException {
        return getUpdatesByte(is, -1);
    }

    /**
     * A length of -1 reads to end of stream. Any other length fills that many bytes, or fewer if
     * the stream ends first, leaving the rest zero.
     */
    protected static byte[] getUpdatesByte(InputStream is, int length) throws IOException {

        byte[] bytes;
        try {

            if (length != -1) {

                bytes = new byte[length];
                int offset = 0;
                int numRead = 0;

                // A read may return fewer bytes than asked, so offset advances until the array is
                // full or read returns -1.
                while (offset < bytes.length
                        && (numRead = is.read(bytes, offset, bytes.length
                        - offset)) >= 0) {

                    offset += numRead;
                }

            } else {

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Copies in 16384-byte chunks, so a 40000-byte stream takes reads of 16384, 16384
                // and 7232.
                byte[] data = new byte[16384];

                int nRead;
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                buffer.flush();
                bytes = buffer.toByteArray();
                buffer.close();
                System.gc();

            }

        } catch (IOException e) {
            throw e;
        }

        return bytes;
    }

}
