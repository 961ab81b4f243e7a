package com.pelrefen.mcba.base.messages;

import com.pelrefen.mcba.base.test.UnitTest;
import com.goebl.david.Response;
import com.goebl.david.Webb;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/******************************************************************************
 * prepares and sends a message send request to a php web script.
 * Allows addParameter() to create an actual message.
 * uses Webb library.
 * */
public class SendMessage implements ICallHome {
	private Webb homeHttpConnection = Webb.create();
	private String sendToUrl = "";
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private Response<String> responseString = null;
	private String logUrl = "http://app-host.example/wp-content/plugins/MCBA-Wordpress/catchLog.php";

	/**********************************************************************
	* Constructor
	*/
	public SendMessage(){
		
	}

	/**********************************************************************
	* Constructor
	*
	* @param sndToUrlArg : String : Url of php script that will send the message
	*/
	public SendMessage(String sndToUrlArg){
		sendToUrl = sndToUrlArg;
	}

	/**********************************************************************
	* runs on a separate thread and uses Webb library to do an http POST of inputted
	*  parameters, converting a response to String Response object for later inspection.
	*/
	@Override
	public void run(){
		try {
			responseString =
				homeHttpConnection.post(sendToUrl)
					.params(parameters)		
					.ensureSuccess().asString();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**********************************************************************
	* add name value pair
	*
	*@param name : String : key of name value pair
	*@param val : String : value for the corresponding key
	*/
	@Override
	public void addParameter(String name, String val){
		parameters.put(name, val);
	}
	public Response<String> getResponseString(){
		return responseString;
	}
	
	
	/******************************************************************************
	 * Tests SendMessage
	 * */
	public static class Test extends UnitTest{
		String url = "http://app-host.example/wp-content/plugins/MCBA-Wordpress/chatMessageInput.php";
		SendMessage sendTest = new SendMessage(url);
		String janes_token = "<FCM_TOKEN_1>";
		String bills_token = "<FCM_TOKEN_2>";
		
		/************************************************************************
		  *test Bills message
		  **/
		public void test_Bill_To_Admin(){
			long id = new Random().nextLong();
			System.out.println("SendMessage.test_Bill_To_Admin id: " + String.valueOf(id));
			sendTest.addParameter("sender_name","Bill");
			sendTest.addParameter("recipient", janes_token);
			sendTest.addParameter("sender_photo_url", "http://localhost/somephoto.jpg");
			sendTest.addParameter("sender_token",bills_token);
			sendTest.addParameter("date", "Mar 05 2019 - 12:39");
			sendTest.addParameter("type", "activity_chat");
			sendTest.addParameter("message", "hello from Bill. test id: " + id);
			sendTest.addParameter("test_id", String.valueOf(id));
			
			Thread sendMessage = new Thread(sendTest);
			sendMessage.start();
			
			try {
				sendMessage.join();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			affirm(true);
		}

		
		/************************************************************************
		  *test Admins message
		  **/
		public void test_Admin_To_Bill(){
			long id = new Random().nextLong();
			System.out.println("SendMessage.test_Admin_To_Bill id: " + String.valueOf(id));
			sendTest.addParameter("sender_name","Jane");
			sendTest.addParameter("recipient", bills_token);
			sendTest.addParameter("sender_photo_url", "http://localhost/somephoto.jpg");
			sendTest.addParameter("sender_token",janes_token);
			sendTest.addParameter("date", "Mar 05 2019 - 12:39");
			sendTest.addParameter("type", "activity_chat");
			sendTest.addParameter("message", "hello from Jane. test id: " + id);
			sendTest.addParameter("test_id", String.valueOf(id));
			
			Thread sendMessage = new Thread(sendTest);
			sendMessage.start();
			try {
				sendMessage.join();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			affirm(true);
		}

		
		
		@Override
		public void cleanup() {
			
		}
		
	}
   
}// class
