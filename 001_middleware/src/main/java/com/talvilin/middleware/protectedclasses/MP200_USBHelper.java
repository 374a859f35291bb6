/*
 * Finds an attached USB device whose product name contains "EFT-POS", asks the user for
 * permission, and once it is granted picks the bulk endpoints of its CDC data interface and
 * reports the result to the data handler. The first send opens the device and starts a thread that
 * writes the bytes and then keeps reading. The read thread gathers incoming packets in a shared
 * queue and splits them into messages framed by a two-byte length prefix. Each complete message
 * goes to the data handler as what 2. The order of use is connect, then the permission broadcast,
 * which sets the endpoints, and only then send.
 */
package com.talvilin.middleware.protectedclasses;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.util.Log;

import com.talvilin.middleware.struct.HexDump;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

class MP200_USBHelper extends MP200_BaseExceptionHandler{

	private final String TAG = MP200_USBHelper.class.getSimpleName();
	private UsbManager mUsbManager;
	private MP200_DataHandler dataHandler;
	private MP200_ConnectionInterface callback;
	private PendingIntent mPermissionIntent;
	private UsbDevice device;

	private UELogP logs;

	public MP200_USBHelper(MP200_DataHandler dataHandler, MP200_ConnectionInterface callback){
		this.dataHandler = dataHandler;
		this.callback = callback;
	}

	/**
	 * Looks at every attached device and keeps the last one whose product name matches, so the
	 * device field stays null when none does and the permission step reports NO_DEVICES_FOUND.
	 */
	void connect(Context context){
		log("Getting device list");
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

		log("device list size = " + deviceList.size());
		String deviceName = "";
		Iterator<String> it = deviceList.keySet().iterator();
		while (it.hasNext()){
			UsbDevice tempDevice = deviceList.get(it.next());
			String tempDV = tempDevice.toString();
			// The product name is read from the device's toString text: it is split on commas, the
			// part holding mProductName is split on "=", and its value is checked for "EFT-POS".
			String[] splits = tempDV.split(",");
			String prodName = "";
			for(String s : splits){
				if(s.contains("mProductName")){
					splits = s.split("=");
					if(splits.length > 1){
						prodName = splits[1];
						if(prodName.contains("EFT-POS")){
							device = tempDevice;
							break;
						}else{
							tempDV = null;
						}
					}else{
						tempDV = null;
					}
				}
			}
		}
		log("No More Devices");
		// The same lazily built receiver is registered for detach, attach and later permission
		// actions, so a single unregisterReceiver call in disconnect removes all of them.
		context.registerReceiver(getBroadcastReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
		context.registerReceiver(getBroadcastReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		isRegistered = true;
		requestConnectDevice(context);
	}

	private boolean permissionGranted = false;
	/**
	 * Needs the device chosen by connect; the answer arrives later as a broadcast, not as a return
	 * value.
	 */
	private void requestConnectDevice(Context context){
		log2("requestConnectDevice");
		if(device != null){
			log("Device Found");
			mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			context.registerReceiver(getBroadcastReceiver(), filter);
			
			Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
			// Restricting the intent to this package means only this app's receiver gets the
			// permission result.
			permissionIntent.setPackage(context.getPackageName());
			mPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
			log2("Requesting Permission");
			mUsbManager.requestPermission(device, mPermissionIntent);
		}else{
			log("Device Not Found");
			callback.handleError(new MP200_BaseMiddlewareException(SOME_ERROR.NO_DEVICES_FOUND, "No USB Device Found"));
		}
	}
	

	private boolean isRegistered = false;
	private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private BroadcastReceiver mUsbReceiver;
	/**
	 * Returns one shared receiver, creating it on first use; disconnect clears the field so the
	 * next call builds a new one.
	 */
	private BroadcastReceiver getBroadcastReceiver(){
		log2("getBroadcastReceiver");
		if(mUsbReceiver == null){
			mUsbReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
						UsbDevice detachedDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						// A detach is ignored only when both the held device and the detached
						// device are known and differ; otherwise the device is dropped and the
						// connection torn down.
						if (device != null && detachedDevice != null && !device.equals(detachedDevice)) {
							return;
						}
						log("USB device deteched");
						synchronized (this) {
							device = null;
							disconnect(context);
							
						}
						return;
					}
					if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
						log("Device attached");
						synchronized (this) {
							// A newly attached device replaces the held one and is set up at once,
							// without a new permission request.
							device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							if (device != null) {
								log("Device not null");
								setupConnection();
							}
							log("USB Device null");
							return;
						}
					}

					if (ACTION_USB_PERMISSION.equals(action)) {
						log2("Request Permission");
						synchronized (this) {
							UsbDevice permittedDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							// Setup goes ahead only when the broadcast reports a grant, names a
							// device, and the manager confirms the permission; anything else is
							// logged as a denial.
							if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
									&& permittedDevice != null && mUsbManager != null
									&& mUsbManager.hasPermission(permittedDevice)) {
								log2("Granted");
								permissionGranted = true;
								device = permittedDevice;
								setupConnection();
							} else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
								log2("Device Detatched");
								if(device != null){
									disconnect(context);
								}
							}else {
								Log.d(TAG, "permission denied for device " + permittedDevice);
							}
						}
					}
				}
			};
		}
		return mUsbReceiver;
	}

	/**
	 * Buffer that receives the response bytes
	 * read from the MP200. 
	 */
	private byte [] readBytes = new byte[2048];
	private UsbDeviceConnection connection;
	private UsbInterface intf;
	private UsbEndpoint output;
	private UsbEndpoint input;

	private Thread sendThread;
	/**
	 * Cleared by read when the connection is gone, which ends the read loop in sendThread.
	 */
	private boolean reading = true;
	int tries = 0;
	/**
	 * Returns -1 with no device, 0 when this call opened the connection and handed the bytes to
	 * the new thread, or else the bulkTransfer result. Any exception becomes a
	 * GENERAL_IO_EXCEPTION.
	 */
	int send(byte [] dataBytes) throws MP200_BaseMiddlewareException{
		try{
			log2("Sending USB: "+dataBytes.length+" Bytes");
			log2("Sending USB: "+HexDump.bytesToHex(dataBytes));

			if(device == null){
				log("USBDevice is null, check connection");
				return -1;
			}
			if(dataBytes.equals("")){
				return 0;
			}
			synchronized(this){
				if(connection == null){
					// first send opens the device and starts the send/read thread
					connection = mUsbManager.openDevice(device);
					connection.claimInterface(intf, true);
					// On the first call only, the bytes travel with the thread, which sends them
					// before it starts reading; later calls write directly from the caller's
					// thread.
					sendThread = new sendThread(output, dataBytes);
					sendThread.start();
				}else{
					return sendBytes(dataBytes);
				}
			}
			return 0;
		}catch(Exception e){
			throw new MP200_BaseMiddlewareException(SOME_ERROR.GENERAL_IO_EXCEPTION, "IOException caught in send()");
		}
	}

	/**
	 * Writes to the output endpoint with a 4000 ms timeout; gives -99 when there is no connection,
	 * otherwise the byte count or negative value from bulkTransfer.
	 */
	private int sendBytes(byte [] bytes) {
		int recvBytes =  -99;
		if(connection!=null)
		{
			recvBytes = connection.bulkTransfer(output, bytes, bytes.length, 4000); //Sends Bytes to Reader
			log("sendbytes - bulkTransfer Returned: " + recvBytes);
		}
		return recvBytes; 
	}

	/**
	 * Packets read but not yet framed, oldest first; only the read thread adds to and removes from
	 * it.
	 */
	private ArrayList<byte[]> bytesList = new ArrayList<byte[]>();
	private class sendThread extends Thread{
		private UsbEndpoint endpoint;
		private byte [] bytes;
		public sendThread(UsbEndpoint endpoint, byte [] bytes){
			this.endpoint = endpoint;
			this.bytes = bytes;
		}
		@Override
		public void run(){
			int sentBytes = sendBytes(bytes);
			String sent = Integer.toString(sentBytes);
			log("Sent = "+sent);
			reading = true;
			int bytesRead = -98;
			if(sentBytes >= 0){
				while(reading){
					bytesRead = read();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						if (Thread.interrupted()) {
							break;
						}
						log("USB connection thread interrupted");
						break;
					}
					if(bytesRead < 0){
						log("!!!!!Received negative bytes in UBSHelper!!!!! = "+bytesRead);
						callback.onBaseMiddlewareExceptionCaught(new MP200_BaseMiddlewareException(SOME_ERROR.USB_CONNECTION_CLOSED, "USB Device closed, cannot send data"), true);
						break;
					}else if(bytesRead >= 0){
						log2("RCV BYTES1 = "+bytesRead);
						// readBytes is refilled by the next read, so only the received part is
						// copied before it is queued.
						byte[] bytes = Arrays.copyOfRange(readBytes, 0, bytesRead);
						log2("Done waiting");
						log2("RCV BYTES2 = "+bytes);
						log2("readBytes Length = "+bytes.length);
						bytesList.add(bytes);

						try {
							processBytes();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Joins the received packets into one message whose length is
	 * given by the first two bytes, and hands it to the data handler.
	 */
	private void processBytes() throws IOException{
		log("Processing Bytes");
		byte [] xy = bytesList.get(0);
		// When the head packet has fewer than two bytes, it is merged with the next one until the
		// length prefix is whole or there is nothing left to merge.
		while(xy.length < 2 && bytesList.size() > 1){
			ArrayList<byte[]> head = new ArrayList<byte[]>();
			head.add(bytesList.remove(0));
			head.add(bytesList.remove(0));
			xy = MP200_MSGFormatter.concatBytes(head);
			bytesList.add(0, xy);
		}
		if(xy.length < 2){
			return;
		}
		byte [] len = new byte[2];
		len[0] = xy[0];
		len[1] = xy[1];
		String length_s  = HexDump.bytesToHex(len);
		int len_ = HexDump.hexToInt(length_s);
		// The two prefix bytes are added to the parsed value. Example: a prefix of 5 gives 7
		// expected bytes. With queued packets of 4 and 6 bytes, the first fits (total 4), and the
		// second pushes the total to 10, so end = 7 - 4 = 3: three bytes finish the message and
		// three stay as the remainder.
		int lenBytesExpected = len_+2;
		int pos = 0;

		int totBytesIter = 0;
		boolean chunky = false;
		byte [] remainder = new byte[0];
		ArrayList<byte[]> temp = new ArrayList<byte[]>();
		log2("lenBytesExpected"+lenBytesExpected);
		for(byte [] array : bytesList){
			int lenpacket = array.length;
			totBytesIter+=lenpacket;
			if(lenBytesExpected >= totBytesIter){
				temp.add(array);
				pos ++;
			}else{
				int end = totBytesIter - lenpacket;
				end = lenBytesExpected - end;
				log2("End = "+end);
				byte [] ending = Arrays.copyOfRange(array, 0, end);
				remainder = Arrays.copyOfRange(array, end, array.length);
				temp.add(ending);
				chunky = true;
				break;
			}
		}
		byte out[] = MP200_MSGFormatter.concatBytes(temp);
		// Too few bytes queued yet: the queue is left as it was, and the next read calls this
		// again.
		if(lenBytesExpected != out.length){
			return;
		}
		// Whole packets used are dropped. A split packet is dropped as well, and its unused tail
		// goes back to the head of the queue as the start of the next message.
		for(int i = 0; i < pos ; i ++){
			bytesList.remove(0);
		}
		if(chunky){
			bytesList.remove(0);
			if(remainder.length > 0 ){
				bytesList.add(0, remainder);
			}
		}
		if(lenBytesExpected == out.length){
			Message msg = dataHandler.obtainMessage();
			msg.arg1 = out.length;
			msg.obj = out;
			msg.what = 2;
			dataHandler.sendMessage(msg);
			log2("Messages Left in queue = "+bytesList.size());
			if(bytesList.size() > 0){
				// Calls itself while bytes remain, so several messages that arrived in one read
				// are all sent out; an incomplete tail waits for more data.
				processBytes();
			}
		}
	}

	private int read(){
		// The shared buffer is cleared before each read. A 40000 ms timeout bounds how long one
		// read blocks the thread.
		Arrays.fill(readBytes, (byte) 0);
		int recvBytes = -99;
		if(connection==null){
			reading = false;
			log("Connection is null, terminating thread, please reconnect");
			return recvBytes = -99;
		}

		recvBytes = connection.bulkTransfer(input, readBytes, readBytes.length, 40000);
		log("receive bytes - bulkTransfer returned: " + recvBytes);
		if(recvBytes==0){log("Got some data and size is 0..: " + recvBytes);} 
		if(recvBytes>=0){
			log("Got some data: " + recvBytes);				
		}else{log("-----USB---------Did not get any data: " + recvBytes);}
		return recvBytes;
	}

	private void setupConnection(){
		log2("Setting up connection");
		// Takes every interface of class 10 (CDC data), so a later matching interface overrides an
		// earlier one. Direction 0 is OUT, 128 is IN, and type 2 is bulk.
		for(int i = 0; i < device.getInterfaceCount(); i ++ ){
			log("Selecting Interface: "+ i);
			if(device.getInterface(i).getInterfaceClass() == 10){
				log("Selecting Interface: CDC DATA");
				intf = device.getInterface(i);
				for(int j = 0; j < intf.getEndpointCount() ; j ++){
					log("Finding Endpoint");
					if( intf.getEndpoint(j).getDirection() ==  0 && intf.getEndpoint(j).getType() ==  2){
						log("Output Found");
						output = intf.getEndpoint(j);
					}
					if( intf.getEndpoint(j).getDirection() ==  128 && intf.getEndpoint(j).getType() ==  2){
						log("Input Found");
						input = intf.getEndpoint(j);
					}
				}
			}
		}
		if(input!= null){
			log("Input found");
		}else{
			log("Input Not found");

		}
		if(output != null){
			log("Output found");
		}else{
			log("Output Not found");
		}
		int what = 1;
		int state =-99;
		// Sends what 1 to the handler, with arg1 set to -2 when both endpoints were found and -3
		// otherwise.
		if(input != null && output != null){
			state = -2;
		}else{
			state = -3;
		}
		Message msg = dataHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = state;
		dataHandler.sendMessage(msg);
	}

	@Override
	protected void log(String message) {
		Log.d("USBHelper", message);
		if (UEM_Singleton.getInstance().getLogger() != null) {
			UEM_Singleton.getInstance().getLogger().onLogTrace(message);
		}
	}

	@Override
	protected void log2(String text) {
		if (logs == null) {
			logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		}
		logs.log2(MP200_USBHelper.class.getSimpleName(), text);
	}

	/**
	 * Stops the read thread only if it is still alive, closes the connection, which releases the
	 * claimed interface, and unregisters the receiver; an IllegalArgumentException from a receiver
	 * that was not registered is ignored.
	 */
	void disconnect(Context context){
		log("Disconnect USB called with context " + context);
		if(sendThread != null){
			if(sendThread.isAlive()){
				sendThread.interrupt();
				sendThread = null;
			}
		}
		if(connection != null ){
			connection.close(); //closes claims this interface
			connection = null;
		}
		
		if(context != null && mUsbReceiver != null){
			try{
				context.unregisterReceiver(mUsbReceiver);
				isRegistered = false;
				mUsbReceiver = null;
			}catch(IllegalArgumentException e){
				// receiver was not registered
			}finally{
				context = null;
				mUsbReceiver = null;
			}
		}
	}
}
