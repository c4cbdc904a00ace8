/*
 * Runs one network task at a time on its own thread: it posts the task's buffered bytes over HTTP
 * and feeds the reply back in two parts. submit cancels any running task with status 3 before
 * starting a new thread. run checks the task's cancelled flag between steps and reports failure
 * with status 2 through cancel. pending, worker and busy are shared between the caller and the
 * worker, and run clears them only while its task is still the pending one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import evdenix.EvdeNix;

public final class RequestWorker implements Runnable
{
	private Thread worker;
	private NetworkTask pending;
	public boolean busy;

	public final void submit(NetworkTask request)
	{
		if (this.worker != null)
			this.cancel((byte) 3);

		this.pending = request;
		this.busy = true;
		this.worker = new Thread(this);
		this.worker.start();
	}

	public final void run()
	{
		// The task is captured once, so a later submit cannot change which task this thread
		// finishes.
		NetworkTask request = this.pending;
		InputStream input = null;
		OutputStream output = null;
		HttpConnection connection = null;

		try
		{
			request.onStart();
			byte[] data = request.buffer.toByteArray();
			
			if (data.length == 0)
			{
				// Nothing to send: the catch reports the failure.
				throw new IOException();
			}
			else
			{
				connection = (HttpConnection) Connector.open(request.url);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				// cancel sets cancelled. These checks between steps turn a cancelled request into an
				// exception, and the catch handles it.
				if (request.cancelled)
					throw new IOException();

				output = connection.openOutputStream();
				output.write(data);
				// trafficBytes accumulates bytes sent and received.
				EvdeNix.instance().m_settings.trafficBytes += data.length;

				output.close();
				output = null;

				if (request.cancelled)
					throw new IOException();

				input = connection.openInputStream();

				if (connection.getResponseCode() != 200)
				{
					throw new IOException();
				}
				else
				{
					if (request.cancelled)
						throw new IOException();

					// onTick first gets the full reply length; each later call reports more than
					// 2048 bytes read, and the running count carries over into the second read
					// loop.
					request.onTick(connection.getLength());
					EvdeNix.instance().m_settings.trafficBytes += connection.getLength();

					int bytesTransferred = 0;
					// The header gives the size of the first part, which is read into responseData
					// before loadResponse; a missing header gives 0 and skips that part.
					int count = connection.getHeaderFieldInt("X-CGI-Document-length", 0);
					if (count > 0)
					{
						int offset = 0;
						byte[] body = allocate(Math.min(count, 2048));

						for (int rc = 0; offset != count && rc != -1; offset += rc)
						{
							// Buffers start at no more than 2048 bytes and double up to the
							// expected size: for 5000 bytes they go 2048, 4096, 5000.
							if (offset == body.length)
								body = grow(body, count);

							rc = input.read(body, offset, body.length - offset);
							bytesTransferred += rc;
							if (bytesTransferred > 2048)
							{
								request.onTick(bytesTransferred);
								bytesTransferred = 0;
							}
						}
						// The server closed the connection before the whole document arrived.
						if (offset != count)
							throw new IOException();

						request.responseData = body;
					}

					if (request.cancelled)
						throw new IOException();

					request.loadResponse();
					Thread.sleep(200);
					
					int length;
					// Bytes beyond the first part, up to the total length, go to readResponse; an
					// unknown length, reported as -1, skips this step.
					if ((length = (int) connection.getLength()) > count)
					{
						final int part = length - count;
						byte[] extra = allocate(Math.min(part, 2048));

						int offset = 0;
						int idx;
						for (idx = 0; offset != part && idx != -1; offset += idx)
						{
							if (offset == extra.length)
								extra = grow(extra, part);

							idx = input.read(extra, offset, extra.length - offset);
							bytesTransferred += idx;
							if (bytesTransferred > 2048)
							{
								request.onTick(bytesTransferred);
								bytesTransferred = 0;
							}
						}
						if (offset != part)
							throw new IOException();
						
						InputStream stream = new ByteArrayInputStream(extra);
						request.readResponse(stream);
						stream.close();
					}

					if (request.cancelled)
						throw new IOException();

					// Success reports status 1, and busy is cleared here because cancel is not
					// called on this path.
					request.onFinish((byte) 1);
					this.busy = false;
				}
			}
		}
		catch (Exception e)
		{
			// Failure is reported only if no newer submit or cancel has replaced this request, once,
			// by cancel.
			if (this.pending == request)
			{
				this.cancel((byte) 2);
				this.busy = false;
			}
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
				if (output != null)
					output.close();
				if (connection != null)
					connection.close();
			}
			catch (Exception ex)
			{
			}

			// A newer submit's worker and pending stay.
			if (this.pending == request)
			{
				this.worker = null;
				this.pending = null;
			}
		}
	}

	private static byte[] allocate(int size)
	{
		try
		{
			return new byte[size];
		}
		catch (OutOfMemoryError ex)
		{
			// On OutOfMemoryError, memory is reclaimed for the requested size and the allocation
			// is retried once; a second failure is an Error, not an Exception, so run's catch does
			// not handle it.
			EvdeNix.instance().collectMemory(size);

			return new byte[size];
		}
	}

	private static byte[] grow(byte[] buffer, int limit)
	{
		byte[] larger = allocate(Math.min(limit, Math.max(buffer.length * 2, 2048)));
		System.arraycopy(buffer, 0, larger, 0, buffer.length);
		return larger;
	}

	public final void cancel(byte status)
	{
		// With nothing pending this does nothing. Otherwise setting cancelled makes the worker thread abort
		// at its next check.
		if (this.pending != null)
		{
			this.pending.cancelled = true;
			this.pending.onFinish(status);
			this.busy = false;
			this.pending = null;
			this.worker = null;
		}
	}
}
