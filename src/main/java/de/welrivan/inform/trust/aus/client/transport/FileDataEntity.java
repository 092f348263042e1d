/*
 * Builds a multipart/form-data request body in memory. addFile appends one part holding a file's
 * bytes, framed by a random boundary, and the HttpEntity methods serve that buffer. getContentType
 * announces the same boundary, so the header and body must come from one instance. getContent,
 * getContentLength and writeTo each take a fresh byte copy of the buffer.
 */
package de.welrivan.inform.trust.aus.client.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class FileDataEntity implements HttpEntity {

	private ByteArrayOutputStream outStream = null;
	private String boundary = null;
	
	public FileDataEntity(){
		outStream = new ByteArrayOutputStream();
		// A random UUID per instance, so the boundary text is unlikely to appear inside the file
		// bytes.
		boundary = UUID.randomUUID().toString();
	}

	@Override
	public void consumeContent() throws IOException {
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		/*
		 * Create a new stream instance for every call.
		 */
		return new ByteArrayInputStream(outStream.toByteArray());
	}

	@Override
	public Header getContentEncoding() {
		return null; 
	}

	@Override
	public long getContentLength() {
		// Computed from a full copy on each call; it matches what writeTo writes as long as
		// addFile is not called in between.
		return outStream.toByteArray().length;
	}

	@Override
	public Header getContentType() {
		return new BasicHeader(
				"Content-Type",
				"multipart/form-data"
						+ "; boundary=" + this.boundary);
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		os.write(this.outStream.toByteArray());
	}

	public void addFile(String fileName){
		// A null name adds nothing, and the body stays empty.
		if(fileName != null){
			InputStream file = null;
			try {
				// If the file cannot be opened, this throws before any boundary is written, so the
				// buffer is left unchanged.
				file = new FileInputStream(fileName);
				outStream.write(("--" + this.boundary + "\r\n").getBytes());
				// The path is used as both the form field name and the filename.
				outStream.write(("Content-Disposition: form-data; name=\""+fileName+"\"; filename=\""+fileName+"\"\r\n" +
						"Content-Type: application/octet-stream\r\n" +
						"Content-Transfer-Encoding: binary\r\n\r\n").getBytes());
				
				byte[] buffer = new byte[4096];
				int len = -1;
				while((len = file.read(buffer)) != -1){
					outStream.write(buffer, 0, len);
				}
				// add the closing boundary
				outStream.write(("\r\n--" + this.boundary + "--\r\n").getBytes());
				outStream.flush();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// close the stream
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}


}
