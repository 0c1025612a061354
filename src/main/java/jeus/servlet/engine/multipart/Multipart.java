package jeus.servlet.engine.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Part;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.NotAllowedPostRequestException;
import jeus.servlet.util.RequestParameterMap;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * This class provides support for accessing the list of Parts sent as part of a multipart/form-data request body.
 */
public class Multipart {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine.multipart");

    /**
     * The directory used to temporarily store files that are larger than the configured size threshold.
     */
    private final String location;

    /**
     * The maximum size permitted for uploaded files.
     */
    private final long maxFileSize;

    /**
     *  The maximum size permitted for the complete request.
     */
    private final long maxRequestSize;

    /**
     * The size threshold after which files will be written to disk.
     */
    private final int fileSizeThreshold;

    /**
     * The directory in which uploaded files will be stored, if stored on disk.
     */
    private File repository;

    /**
     * The notification progress listener.
     */
    private ProgressListener listener;

    /**
     * The current request to which this Multipart is associated
     */
    private final HttpServletRequestImpl requestImpl;

    /**
     * The Parts in the Multipart
     */
    private List<Part> parts;

    /**
     * The parameterMap included in the request body
     */
    private RequestParameterMap parameterMap = new RequestParameterMap();

    /**
     * This constructor is used internally to create a Multipart instance.
     * 
     * @param requestImpl
     *            The Request being processed
     * @param multipartConfig
     *            The MultipartConfigElement corresponding to the Multipart.
     */
    public Multipart(HttpServletRequestImpl requestImpl,
            MultipartConfigElement multipartConfig) throws IOException {
        this.requestImpl = requestImpl;
        this.location = multipartConfig.getLocation();
        this.maxFileSize = multipartConfig.getMaxFileSize();
        this.maxRequestSize = multipartConfig.getMaxRequestSize();
        this.fileSizeThreshold = multipartConfig.getFileSizeThreshold();

        repository = (File)
                requestImpl.getServletContext().getAttribute("javax.servlet.context.tempdir");

        // A null or empty location keeps the context temp dir as the repository.
        if (this.location != null && this.location.length() !=0 ) {
            File tempFile = new File(this.location);
            if (tempFile.isAbsolute()) {
                repository = tempFile;
            } else {
                // A relative location is resolved under the context temp dir, so "up" becomes
                // tempdir/up.
                repository = new File(repository, this.location);
            }

            // A missing directory is created, and failing to create it raises
            // FileNotFoundException. An existing path that is not a directory raises IOException.
            if (!repository.exists()) {
                // Attempting to create the repository
                if (!repository.mkdirs()) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3030_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3030_LEVEL, JeusMessage_WebContainer2._3030, repository);
                    }
                    throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3030,
                            new Object[]{repository}));
                }
            } else if (!repository.isDirectory()) {
            	throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3031,
            	        new Object[]{repository}));
            }
        }

        // set maxParameterCount of parameterMap
        this.parameterMap.setMaxParameterCount(requestImpl.getMaxParameterCount());
    }

    /**
     * Returns the location used to store uploaded files on disk.
     * 
     * @return The location used to store uploaded files on disk.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Returns the size threshold above which an uploaded File will be stored on disk.
     * 
     * @return The size threshold as an int.
     */
    public int getFileSizeThreshold() {
        return fileSizeThreshold;
    }

    /**
     * Returns the maximum size permitted for uploaded files.
     * 
     * @return The maximum size permitted for uploaded files.
     */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Returns the maximum size of the request. This is the maximum total size of all Parts in this request.
     * 
     * @return The maximum size permitted over the entire request.
     */
    public long getMaxRequestSize() {
        return maxRequestSize;
    }

    /**
     * Return the directory in which uploaded files will be stored, if stored on disk.
     * 
     * @return The disk based directory.
     */
    public File getRepository() {
        return repository;
    }

    /**
     * Determine if this request is of type multipart.
     */
    public boolean isMultipart() {
        // Only POST bodies are parsed. Other methods report false even with a multipart content
        // type.
        if (!requestImpl.getMethod().toLowerCase().equals("post")) {
            return false;
        }
        
        String contentType = requestImpl.getContentType();
        if (contentType == null) {
            return false;
        }
        // This is a case-insensitive prefix test, so parameters such as boundary may follow the
        // type.
        if (contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/form-data")) {
            return true;
        }
        
        return false;
    }

    /**
     * Determine if this request was been processed.
     */
    public boolean isProcessed() {
        // parts is assigned at the start of initParts, so this returns true once parsing has
        // started, even if it then failed.
        if (parts != null) {
            return true;
        }
        
        return false;
    }

    /**
     * Process the request.
     */
    private void initParts() throws IOException, ServletException {
        // Parses only once. A later call returns at once, even if an earlier parse threw partway
        // and left only the parts read so far.
        if (parts != null) {
            return;
        }

        long maxPostSize = requestImpl.getMaxPostSize();
        long postSize = 0;
        
        // Assigned before reading so that repeated getPart/getParts calls do not read the body
        // again.
        parts = new ArrayList<Part>();
        
        try {
            RequestItemIterator iter = new RequestItemIterator(this, requestImpl);
            while (iter.hasNext()) {
                RequestItem requestItem = iter.next();
                PartItem partItem = new PartItem(
                        this,
                        requestItem.getHeaders(), 
                        requestItem.getFieldName(),
                        requestItem.getContentType(),
                        requestItem.isFormField(), 
                        requestItem.getName());
                
                // The part's own charset is passed in when the body encoding is chosen. The result
                // is reused by getString below.
                String bodyEncoding = requestImpl.getRequestBodyEncoding(false, partItem.getCharSet());
                partItem.setCharacterEncoding(bodyEncoding);
                // The part body is fully copied before the part is added, so getString below sees
                // the complete value.
                Streams.copy(requestItem.openStream(), partItem.getOutputStream(), true);
                
                parts.add(partItem);
                
                // Parts without a file name are form fields and are also exposed as request
                // parameters.
                if (partItem.getFileName() == null) {
                    String paramValue = null;
                    
                    try {
                        paramValue = partItem.getString(bodyEncoding);
                    } catch (UnsupportedEncodingException uee) {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3001_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3001_LEVEL,
                                    JeusMessage_WebContainer2._3001, partItem.getName(), bodyEncoding);
                        }
                    }
                    if (paramValue != null) {
                        // A maxPostSize of 0 or less turns the limit off.
                        if (maxPostSize > 0) {
                            long contentLength = requestImpl.getContentLengthLong();
                            // A known Content-Length is checked as a whole. Otherwise each field
                            // adds name bytes + value size + 1, for example "id" with a 5-byte
                            // value adds 2+5+1 = 8. File parts add nothing to this sum.
                            if (contentLength > 0) {
                                postSize = contentLength;
                            } else {
                                postSize += partItem.getName().getBytes().length + partItem.getSize() + 1;
                            }
                            
                            if (postSize > maxPostSize) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3810_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3810_LEVEL,
                                            JeusMessage_WebContainer2._3810, maxPostSize);
                                }
                                // Thrown out of initParts with parts only partly filled.
                                throw new NotAllowedPostRequestException(
                                        JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3807));
                            }
                        }
                        
                        parameterMap.put(partItem.getName(), paramValue);
                    }
                }
            }
        } catch (SizeException ex) {
            // Size-limit errors from parsing surface as IllegalStateException rather than as
            // IOException.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Get the Parts in this Multipart.
     * 
     * @return An unmodifiable view of the Parts in this Multipart
     */
    public Collection<Part> getParts() throws IOException, ServletException {
        // Non-multipart requests fail here before any of the body is read.
        if (!isMultipart()) {
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3032));
        }

        initParts();
        
        return Collections.unmodifiableList(parts);
    }

    /**
     * Gets the named Part or null if the Part does not exist. Triggers upload of all Parts.
     * 
     * @param name
     *            The name identifying the Part
     * @return The Part with the specified name in this Multipart, or null if one is not associated with name
     * @throws IOException
     * @throws ServletException
     */
    public Part getPart(String name) throws IOException, ServletException {
        if (!isMultipart()) {
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3032));
        }

        initParts();

        // Returns the first part with this name, and other parts with the same name are reachable
        // only through getParts. A null name throws NullPointerException.
        for (Part part : parts) {
            String fieldName = part.getName();
            if (name.equals(fieldName)) {
                return part;
            }
        }
        
        return null;
    }

    /**
     * Obtain the progress listener associated with this multipart.
     * 
     * @return A reference to the progress listener, if previously defined, else null
     */
    public ProgressListener getProgressListener() {
        return listener;
    }

    /**
     * Define a new progress listener for this multipart.
     * 
     * @param pListener
     *            The listener instance to notify
     */
    public void setProgressListener(ProgressListener pListener) {
        listener = pListener;
    }

    /**
     * Get the parameterMap included in the request body.
     */
    public RequestParameterMap getParameterMap() {
        // Filled only after getParts or getPart has run initParts.
        return parameterMap;
    }
}
