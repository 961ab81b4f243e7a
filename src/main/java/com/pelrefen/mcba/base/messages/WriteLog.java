package com.pelrefen.mcba.base.messages;

/**
 * This sends messages to a script that write them into a log file
 *
 */
public class WriteLog {
	private String url = null;
	/**
	 * Creates the log
	 * @param url : String : log post url
	 */
     public WriteLog(String url) {
    	 this.url = url;
     }
     /**
 	 * write important messages to remote log
 	 * @param message : String : the message
 	 * @param classMethod : String : name of class and method which originated the message
 	 */
    public void log(String message, String classMethod) {
   	 logSend(message, classMethod);
    }
    /**
     * Does the actual posting of the message
     * @param message
     * @param classMethod
     */
    public void logSend(String message, String classMethod) {
    	SendMessage transporter = new SendMessage(url); // one per message, so posts do not share parameters
    	transporter.addParameter("message", message);
    	transporter.addParameter("class_method", classMethod);
    	Thread sendMessage = new Thread(transporter);
		synchronized (sendMessage) {
	    	sendMessage.start();// Log the events
		}
    }
}
