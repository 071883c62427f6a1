/*
 * Abstracts a Bluetooth link that finds peers, connects to a named service and exposes data
 * streams.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface BluetoothConnection {
	public boolean isClient();
	public void discover();
	public void connect(String serviceName);
	public DataInputStream getInputStream();
	public DataOutputStream getOutputStream();
	public void disconnect();
	public void cancel();
}
