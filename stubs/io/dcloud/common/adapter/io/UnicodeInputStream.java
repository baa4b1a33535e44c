/*
 * Stand-in for the host runtime's UnicodeInputStream: reads the stream without its byte order
 * mark. A leading UTF-8 (EF BB BF) or UTF-16 (FE FF, FF FE) BOM is skipped; other bytes pass
 * unchanged. The encoding argument names the text's encoding when there is no BOM; the bytes
 * are not converted.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream in;
	private boolean checked = false;

	public UnicodeInputStream(InputStream in, String encoding) {
		this.in = new PushbackInputStream(in, 3);
	}

	private void skipBom() throws IOException {
		if (checked) {
			return;
		}
		checked = true;
		byte[] head = new byte[3];
		int n = 0;
		while (n < 3) {
			int r = in.read(head, n, 3 - n);
			if (r == -1) {
				break;
			}
			n += r;
		}
		int skip = 0;
		if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			skip = 3;
		} else if (n >= 2 && (((head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF)
				|| ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE))) {
			skip = 2;
		}
		if (n > skip) {
			in.unread(head, skip, n - skip);
		}
	}

	@Override
	public int read() throws IOException {
		skipBom();
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipBom();
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
