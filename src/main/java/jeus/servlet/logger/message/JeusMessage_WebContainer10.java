package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public final class JeusMessage_WebContainer10  extends JeusMessage {
    
    public JeusMessage_WebContainer10() {}
    
    public static final String moduleName = "WEB";    
    public static int _10101; 
    public final static Level _10101_LEVEL = Level.WARNING;
    public final static String _10101_MSG = "{0}"; 

    public static int _10102; 
    public final static Level _10102_LEVEL = Level.FINE;
    public final static String _10102_MSG = "The stream handler {0} has been closed."; 

    public static int _10105; 
    public final static Level _10105_LEVEL = Level.WARNING;
    public final static String _10105_MSG = "[{0}] The stream handler or the output stream is not available. streamHandler = {1}, outputStream = {2}"; 

    public static int _10106; 
    public final static Level _10106_LEVEL = Level.INFO;
    public final static String _10106_MSG = "[{0}] The request from the address {1} is not allowed."; 

    public static int _10107; 
    public final static Level _10107_LEVEL = Level.WARNING;
    public final static String _10107_MSG = "[{0}] An error occurred while the servlet was processing the request."; 

    public static int _10108; 
    public final static Level _10108_LEVEL = Level.WARNING;
    public final static String _10108_MSG = "[{0}] Processing the request from the connection {1} failed."; 

    public static int _10109; 
    public final static Level _10109_LEVEL = Level.FINE;
    public final static String _10109_MSG = "[{0}] An I/O error occurred while the response was being written to the connection {1}."; 

    public static int _10110; 
    public final static Level _10110_LEVEL = Level.WARNING;
    public final static String _10110_MSG = "[{0}] An error occurred while finishing the request on the connection {1}."; 

    public static int _10111; 
    public final static Level _10111_LEVEL = Level.WARNING;
    public final static String _10111_MSG = "[{0}] Writing the access log for the request on the connection {1} failed."; 

    public static int _10112; 
    public final static Level _10112_LEVEL = Level.WARNING;
    public final static String _10112_MSG = "[{0}] An error occurred while cleaning up the request."; 

    public static int _10115; 
    public final static Level _10115_LEVEL = Level.WARNING;
    public final static String _10115_MSG = "Sending the error response of the servlet {0} failed."; 

    public static int _10117; 
    public final static Level _10117_LEVEL = Level.WARNING;
    public final static String _10117_MSG = "[{0}] Preparing the request failed."; 

    public static int _10118; 
    public final static Level _10118_LEVEL = Level.WARNING;
    public final static String _10118_MSG = "[{0}] An error occurred while processing the request. state = {1}"; 

    public static int _10122; 
    public final static Level _10122_LEVEL = Level.WARNING;
    public final static String _10122_MSG = "[{0}] The received message is not a TMAX message."; 

    public static int _10123; 
    public final static Level _10123_LEVEL = Level.WARNING;
    public final static String _10123_MSG = "An error occurred on the stream handler {0}: {1}"; 

    public static int _10124; 
    public final static Level _10124_LEVEL = Level.WARNING;
    public final static String _10124_MSG = "An error occurred while processing the request {0}."; 

    public static int _10200; 
    public final static Level _10200_LEVEL = Level.SEVERE;
    public final static String _10200_MSG = "The dispatcher configuration class of the connector {0} is not specified."; 

    public static int _10201; 
    public final static Level _10201_LEVEL = Level.SEVERE;
    public final static String _10201_MSG = "Creating the dispatcher configuration class {1} of the connector {0} failed."; 

    public static int _10202; 
    public final static Level _10202_LEVEL = Level.SEVERE;
    public final static String _10202_MSG = "Initializing the connector {0} failed."; 

    public static int _10203; 
    public final static Level _10203_LEVEL = Level.WARNING;
    public final static String _10203_MSG = "Reading the message header from {0} failed. header length = {1}"; 

    public static int _10204; 
    public final static Level _10204_LEVEL = Level.WARNING;
    public final static String _10204_MSG = "Reading the message body from {0} failed. body length = {1}"; 

    public static int _10205; 
    public final static Level _10205_LEVEL = Level.WARNING;
    public final static String _10205_MSG = "Reading the message from {0} failed. read state = {1}"; 

    public static int _10206; 
    public final static Level _10206_LEVEL = Level.FINE;
    public final static String _10206_MSG = "Writing to the stream handler {0} failed."; 

    public static int _10207; 
    public final static Level _10207_LEVEL = Level.SEVERE;
    public final static String _10207_MSG = "The accept port of the connector {0} is not valid: {1}"; 

    public static int _10208; 
    public final static Level _10208_LEVEL = Level.FINE;
    public final static String _10208_MSG = "The acceptor of the connector {0} is listening on the port {1}."; 

    public static int _10209; 
    public final static Level _10209_LEVEL = Level.FINE;
    public final static String _10209_MSG = "The acceptor has been destroyed. The accepted socket {0} will be closed."; 

    public static int _10210; 
    public final static Level _10210_LEVEL = Level.FINEST;
    public final static String _10210_MSG = "Setting the TCP_NODELAY option on the socket {0}."; 

    public static int _10211; 
    public final static Level _10211_LEVEL = Level.FINEST;
    public final static String _10211_MSG = "Disabling the SO_LINGER option on the socket {0}."; 

    public static int _10212; 
    public final static Level _10212_LEVEL = Level.FINE;
    public final static String _10212_MSG = "The socket {0} has been accepted."; 

    public static int _10213; 
    public final static Level _10213_LEVEL = Level.SEVERE;
    public final static String _10213_MSG = "The content handler creator is not initialized. The socket {0} will be closed."; 

    public static int _10214; 
    public final static Level _10214_LEVEL = Level.FINE;
    public final static String _10214_MSG = "The stream handler {0} has been registered with the selector {1}."; 

    public static int _10215; 
    public final static Level _10215_LEVEL = Level.WARNING;
    public final static String _10215_MSG = "Registering the accepted socket {0} failed."; 

    public static int _10216; 
    public final static Level _10216_LEVEL = Level.FINE;
    public final static String _10216_MSG = "The acceptor on the port {0} is being destroyed."; 

    public static int _10217; 
    public final static Level _10217_LEVEL = Level.FINE;
    public final static String _10217_MSG = "Creating an acceptor: connector = {0}, selector = {1}, SSL = {2}"; 

    public static int _10218; 
    public final static Level _10218_LEVEL = Level.FINE;
    public final static String _10218_MSG = "The stream content writer has been closed."; 

    public static int _10219; 
    public final static Level _10219_LEVEL = Level.FINE;
    public final static String _10219_MSG = "An exception occurred on the connection {0}."; 

    public static int _10220; 
    public final static Level _10220_LEVEL = Level.SEVERE;
    public final static String _10220_MSG = "The connection descriptor is not specified."; 

    public static int _10222; 
    public final static Level _10222_LEVEL = Level.FINE;
    public final static String _10222_MSG = "The selector of the connector {0} has been created."; 

    public static int _10223; 
    public final static Level _10223_LEVEL = Level.SEVERE;
    public final static String _10223_MSG = "Creating the connector {0} failed."; 

    public static int _10224; 
    public final static Level _10224_LEVEL = Level.INFO;
    public final static String _10224_MSG = "The connector {0} is exported on the port {1}."; 

    public static int _10225; 
    public final static Level _10225_LEVEL = Level.INFO;
    public final static String _10225_MSG = "The connector {0} on the port {1} is unexported."; 

    public static int _10226; 
    public final static Level _10226_LEVEL = Level.WARNING;
    public final static String _10226_MSG = "The pipeline class {1} of the connector {0} was not found."; 

    public static int _10227; 
    public final static Level _10227_LEVEL = Level.WARNING;
    public final static String _10227_MSG = "Creating the pipeline class {1} of the connector {0} failed."; 

    public static int _10228; 
    public final static Level _10228_LEVEL = Level.FINE;
    public final static String _10228_MSG = "The connector {0} on the port {1} uses the pipeline {2}."; 

    public static int _10231; 
    public final static Level _10231_LEVEL = Level.FINE;
    public final static String _10231_MSG = "The SSL handshake on the socket {0} failed. The socket will be closed."; 

    public static int _10232; 
    public final static Level _10232_LEVEL = Level.FINE;
    public final static String _10232_MSG = "An I/O error occurred while accepting the socket {0}."; 

    public static int _10234; 
    public final static Level _10234_LEVEL = Level.FINE;
    public final static String _10234_MSG = "Notifying the connection listener {0} of the new connection."; 

    public static int _10235; 
    public final static Level _10235_LEVEL = Level.FINE;
    public final static String _10235_MSG = "Notifying the connection context {0} by the connection listener {1}."; 

    public static int _10236; 
    public final static Level _10236_LEVEL = Level.FINE;
    public final static String _10236_MSG = "Notifying the connection listener {0} that the connection is closed. connection context = {1}"; 

    public static int _10300; 
    public final static Level _10300_LEVEL = Level.FINE;
    public final static String _10300_MSG = "The content length {0} does not match the actual length {1}. The content length is set to {2}."; 

    public static int _10301; 
    public final static Level _10301_LEVEL = Level.FINE;
    public final static String _10301_MSG = "The message body is saved to the temporary file {0}. content length = {1}"; 

    public static int _10303; 
    public final static Level _10303_LEVEL = Level.FINE;
    public final static String _10303_MSG = "Closing the input stream of the message {0} failed."; 

    public static int _10305; 
    public final static Level _10305_LEVEL = Level.FINE;
    public final static String _10305_MSG = "Closing the input stream of the file {1} for the message {0} failed."; 

    public static int _10306; 
    public final static Level _10306_LEVEL = Level.FINE;
    public final static String _10306_MSG = "Closing the output stream of the file {1} for the message {0} failed."; 

    public static int _10307; 
    public final static Level _10307_LEVEL = Level.WARNING;
    public final static String _10307_MSG = "Reading the message {0} from the file {1} failed."; 

    public static int _10308; 
    public final static Level _10308_LEVEL = Level.WARNING;
    public final static String _10308_MSG = "Writing the message {0} to the file {1} failed."; 

    public static int _10309; 
    public final static Level _10309_LEVEL = Level.WARNING;
    public final static String _10309_MSG = "Appending the content of the message {0} to the file {1} failed."; 

    public static int _10400; 
    public final static Level _10400_LEVEL = Level.WARNING;
    public final static String _10400_MSG = "An error occurred while processing the request."; 

    public static int _10401; 
    public final static Level _10401_LEVEL = Level.FINE;
    public final static String _10401_MSG = "The request information:\n{0}"; 

    public static int _10403; 
    public final static Level _10403_LEVEL = Level.WARNING;
    public final static String _10403_MSG = "The socket is not available."; 

    public static int _10404; 
    public final static Level _10404_LEVEL = Level.WARNING;
    public final static String _10404_MSG = "Getting the socket streams failed."; 

    public static int _10405; 
    public final static Level _10405_LEVEL = Level.FINE;
    public final static String _10405_MSG = "The worker thread was interrupted."; 

    public static int _10417; 
    public final static Level _10417_LEVEL = Level.WARNING;
    public final static String _10417_MSG = "An error occurred while processing the request."; 

    public static int _10418; 
    public final static Level _10418_LEVEL = Level.WARNING;
    public final static String _10418_MSG = "An error occurred while notifying the connection listener."; 

    public static int _10501; 
    public final static Level _10501_LEVEL = Level.SEVERE;
    public final static String _10501_MSG = "The form login page is not specified."; 

    public static int _10502; 
    public final static Level _10502_LEVEL = Level.SEVERE;
    public final static String _10502_MSG = "The request or the response is not an HTTP servlet request or response."; 

    public static int _10503; 
    public final static Level _10503_LEVEL = Level.WARNING;
    public final static String _10503_MSG = "The form login page {0} was not found."; 

    public static int _10504; 
    public final static Level _10504_LEVEL = Level.WARNING;
    public final static String _10504_MSG = "The user {0} is not allowed to access the resource."; 

    public static int _10505; 
    public final static Level _10505_LEVEL = Level.INFO;
    public final static String _10505_MSG = "The user {1} is not authorized to access {0}."; 

    public static int _10602; 
    public final static Level _10602_LEVEL = Level.SEVERE;
    public final static String _10602_MSG = "The security policy ID of the servlet is not set."; 

    static {
        ErrorMsgManager.init(JeusMessage_WebContainer10.class);
    }
}
