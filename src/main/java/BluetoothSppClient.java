/*
 * Runs a Bluetooth SPP client: the constructor starts a thread that calls discover, which first
 * waits for a limited device inquiry to finish and then searches each found device for one service
 * UUID, waiting on each search in turn. The names of found services go to the callback, and
 * connect opens an authenticated, encrypted stream to the record whose name matches. The flags
 * inquiryStarted, inquiryDone, searchStarted and stopped, with searchId, record which phase
 * discover has reached. cancel reads them to pick between cancelling the inquiry and cancelling
 * the current service search.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothSppClient implements BluetoothConnection, Runnable{
	private DeviceInquiryListener inquiryListener;
	private ServiceSearchListener serviceListener;
	private DiscoveryAgent discoveryAgent;
	private boolean inquiryStarted;
	private boolean inquiryDone;
	private boolean searchStarted;
	private boolean stopped;
	private int searchId;
	private MainMidlet callback;
	private StreamConnection connection;
	private DataInputStream input; 
	private DataOutputStream output;  
	
	public BluetoothSppClient(MainMidlet callback)
	{
		this.callback = callback;
		new Thread(this).start();
	}
	
	public boolean isClient() {
		return true;
	}
	
	public void run() {
		discover();
	}
	
	public DataInputStream getInputStream() {
		return input;
	}
	
	public DataOutputStream getOutputStream() {
		return output;
	}
	
	public void discover() {
    	// discover service
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();

            // We don't need our local device to be discoverable
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

            inquiryListener = new DeviceInquiryListener();            
            synchronized(inquiryListener)
            {
	            // Starting the inquiry while holding the listener's monitor means
	            // inquiryCompleted, which synchronizes on the same object, cannot notify before
	            // wait releases it. If startInquiry returns false, no wait happens and the device
	            // list stays empty.
	            inquiryStarted = discoveryAgent.startInquiry(DiscoveryAgent.LIAC, inquiryListener);
	            if (inquiryStarted)
	            	inquiryListener.wait();
            }
            // From here on cancel no longer targets the inquiry, even if the inquiry ended early.
            inquiryDone = true;
            
    		// Search every found device for the service
    		UUID[] uuidSet = new UUID[1];
    		// The second argument false makes the constant parse as a full 128-bit UUID rather
    		// than a short one.
    		uuidSet[0] = new UUID(MainMidlet.SERVICE_UUID, false); 
    		
    		// Attribute 0x0100 is the service name; getServiceNames and findService read the same
    		// ID, so it must be requested here.
    		int[] attrIDs =  new int[] { 0x0100 } ;

        	Enumeration devices = inquiryListener.getDevices().elements();
    		serviceListener = new ServiceSearchListener();
    		// Set before the loop so that cancel switches to cancelling service searches.
    		searchStarted = true;
            
    		while (devices.hasMoreElements() && !stopped) {
    		    RemoteDevice device = (RemoteDevice) devices.nextElement();

    		    synchronized(serviceListener)
    		    {
	    		    // searchId keeps the current transaction so cancel can stop it; the wait ends
	    		    // when serviceSearchCompleted notifies.
	    		    searchId = discoveryAgent.searchServices(attrIDs,uuidSet,device,serviceListener);
	    		    serviceListener.wait();
    		    }
    		}
    		if (!stopped) {
	    		// Hand the names of the discovered services to the callback
				String[] serviceNameArray = getServiceNames();
				if (serviceNameArray != null && serviceNameArray.length > 0) {
					callback.showDeviceNames(serviceNameArray);
				}
				else {
					callback.showStatus(MainMidlet.getText(93));
				}
    		}
    		// Marks discovery finished, so a later cancel does nothing.
    		stopped = true;
        } catch (Exception e) {
        	// Bluetooth is off, or the inquiry or a search failed: nothing can be listed.
        	callback.showStatus(MainMidlet.getText(93));
        }            	
	}
    
    // Returns the service name attribute of every discovered service
    public String[] getServiceNames() {
		// Needs discover to have created serviceListener first; before that the field is null.
		Vector serviceVector = serviceListener.getServices();
		String[] serviceNameArray = new String[serviceVector.size()];
		for (int i=0; i < serviceNameArray.length; ++i) {
			// add all services to the array			
			serviceNameArray[i] = (String) ((ServiceRecord) serviceVector.elementAt(i)).getAttributeValue(0x0100).getValue();
		}
		return serviceNameArray;
    }

    public void connect(String serviceName)
    {
        try {
	        String url = "";
	        // If no record matches, nothing is opened and the stream fields keep their previous
	        // values, null before any connection. Exceptions are swallowed, so unchanged streams
	        // are the only sign of failure.
	        ServiceRecord service = serviceListener.findService(serviceName);
	        if(service != null)
	        {
		        // false lets the link be made without this device having to be master.
		        url = service.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
		        connection = (StreamConnection) Connector.open(url);

		        //Get the input and output streams for the connection
		        input = connection.openDataInputStream();
		        output = connection.openDataOutputStream();
	        }
        } catch (Exception e) {
        }
    }
    
    public void disconnect()
    {
        try {
			// An exception on one close skips the closes after it, but the fields are still
			// cleared below.
			input.close();
	        output.close();
	        connection.close();
        } catch (Exception e) {
        }
        input = null;
        output = null;
        connection = null;
    }
    
    public void cancel()
    {
    	// During the inquiry this cancels it, which lets discover's wait end. During the search
    	// loop it cancels the current transaction and sets stopped, so the loop exits and no names
    	// are shown.
    	if(inquiryStarted && !inquiryDone)
    		discoveryAgent.cancelInquiry(inquiryListener);
    	else if(searchStarted && !stopped)
    	{
    		discoveryAgent.cancelServiceSearch(searchId);
    		stopped = true;
    	}
    }

	// Local class to handle the service search
	private class ServiceSearchListener implements DiscoveryListener {
	    private Vector services;
	    private int serviceCount = 0;
	    
	    public ServiceSearchListener() {
	        services = new Vector();
		}
				
		public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		}
		
		public void inquiryCompleted(int discType) {	
		}
		       
	    public void serviceSearchCompleted(int transID, int respCode) {
			synchronized(this)
			{
				notify();
			}
	    }
	
	    public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {	    	
	    	// Keeps only the first record of each batch and skips records already held, so the
	    	// count grows 1, 2, 3 once per new service.
	    	if(!services.contains(serviceRecords[0]))
	    	{
	    		services.addElement(serviceRecords[0]);
	    		callback.showStatus(++serviceCount + MainMidlet.getText(92));
	    	}
	    }
	
		public Vector getServices(){
			return services;
		}
		
		public ServiceRecord findService(String name)
    	{
	    	ServiceRecord ret = null;
	    	for(int i=0; i < services.size(); i++)
	        {
		    	// Scans every record, so if two share a name the later one is returned.
		    	if(name.equals((String) ((ServiceRecord) services.elementAt(i)).getAttributeValue(0x0100).getValue()))
		    		ret = (ServiceRecord) services.elementAt(i);
	    	}
	    	
	    	return ret;
    	}
	}
	
	// Local class to handle device inquiry 
	private class DeviceInquiryListener implements DiscoveryListener {
	    private Vector devices = new Vector();
	    public DeviceInquiryListener() {}
		
	    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
	        try {
	            deviceClass.getMajorDeviceClass();
	            
            	// A device reported more than once is stored only once.
            	if(!devices.contains(remoteDevice))	
            		devices.addElement(remoteDevice);
	        }
	        catch(Exception e) {
	        }
	    }
	    
	   	public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) { 		
	    }
	    
	    public void inquiryCompleted(int discType) {	

			synchronized(this)
			{
				notify();
			}    	
	    }
	
	    public void serviceSearchCompleted(int transID, int respCode) {
	    }	
	
		public Vector getDevices()
		{
			return devices;
		}
	}		
}
