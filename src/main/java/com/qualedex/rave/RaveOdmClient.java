/*
 * Sends GET requests to a set of remote web service endpoints and exposes the results as buffered
 * responses, plus helpers for study identifiers and an XSLT step. Each public fetch method builds
 * a URI through setupUriBuilder on the lazily created shared WebClient, then hands the request
 * spec to handleResponseSpec. That method blocks in getResponseEntity, copies the body onto the
 * heap, wraps it with the start time in a RaveResponse and gives it to the optional handler. Host,
 * credentials, scheme, client and transformer are instance state shared by all calls. getNextPage
 * reads the next start id from the Link header, and transform runs the classpath stylesheet
 * through a cached Saxon transformer.
 */
package com.qualedex.rave;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Mono;

/**
 * A client for the Medidata Rave web service
 * 
 * The all the response spec url's take a closure handler, this will be
 * called with one result, an instance of RaveResponse
 *
 */
public class RaveOdmClient {

    protected static Logger LOGGER = LoggerFactory.getLogger(RaveOdmClient.class);

    /**
     * Both template variables are filled by position from build(studyOidNoEnv, oid), so the study
     * must come first and the version oid second.
     */
    protected static final  String METADATA_VERSION_URI="RaveWebServices/metadata/studies/{study}/versions/{oid}";
    protected static final String METADATA_MATRIX_URI="RaveWebServices/datasets/VersionFolders.odm";
    /**
     * The single {study} variable is filled by getMetaDataListOdm with the study stripped of its
     * environment suffix.
     */
    protected static final String METADATA_VERSIONS_URI="RaveWebServices/metadata/studies/{study}/versions";
    protected static final String SIGNATURES_URI="RaveWebServices/datasets/Signatures.odm";
    protected static final String SITES_URI="RaveWebServices/datasets/Sites.odm";
    protected static final String STUDIES_URI="RaveWebServices/studies/";
    protected static final String CLINICAL_RECORDS_URI="RaveWebServices/datasets/ClinicalAuditRecords.odm";
            
    public static final String XSLT_RESOURCE = "transform-qualedex.xsl";

    protected static String linkHeader = "Link";
    protected static String studyOidParameter = "studyoid";
    /**
     * getSignatures sends its argument under this name rather than studyoid.
     */
    protected static String studyIdParameter = "studyid";
    protected static String startIdParameter = "startid";
    protected static String locationOidParameter = "LocationOID";
    protected static String pageSizeParameter = "per_page";

    /**
     * Captures the digits after the first startid=, e.g. a link ending "&startid=99169&per_page=5"
     * yields "99169".
     */
    protected static String startIdRegex = "startid=([0-9]+)";
    /**
     * Matches from the earliest "(" whose match can run to the very end of input, so "Demo(TEST)"
     * becomes "Demo", "A(B)(C)" becomes "A", and a string with no trailing ")" is unchanged.
     */
    protected static String studyOidEnvironmentRegex = "\\(.*?\\)\\z";

    /**
     * Compiled once and shared by all responses; each call to getNextPage creates its own Matcher.
     */
    protected static Pattern startIdPattern = Pattern.compile(startIdRegex);
    
    /**
     * Chooses https when true and http when false in setupUriBuilder.
     */
    protected Boolean ssl = true;
    protected Transformer transformer;
    /**
     * Null means requests go out without an Authorization header.
     */
    protected String encodedCredentials;
    protected String host;
    /**
     * Built once by getClient; its filter reads encodedCredentials at exchange time, so later
     * setBasicAuth calls still apply.
     */
    protected WebClient webClient;
    
    public RaveOdmClient() {

    }
    
    /**
     * set the username and password for basic auth
     * 
     * @param username
     * @param password
     */
    public void setBasicAuth(String username, String password) {
        // Credentials are cleared only when both values are null; any other combination is passed
        // to the encoder.
        if (username == null && password == null) {
            encodedCredentials = null;
        } else {
            encodedCredentials = HttpHeaders.encodeBasicAuth(username, password, null);
        }        
    }
    
    public WebClient getClient() {
        if (webClient == null) {
            WebClient.Builder builder = WebClient.builder();
            
            // Runs on each exchange, copying the request with a Basic Authorization header only
            // when credentials are set.
            ExchangeFilterFunction func = (request, next) -> {
                if (encodedCredentials == null) {
                    return next.exchange(request);
                }
                ClientRequest modifiedRequest = ClientRequest.from(request)
                        .headers(headers -> headers.setBasicAuth(encodedCredentials))
                        .build();
                return next.exchange(modifiedRequest);
            };
            builder = builder.filter(func);
            
            //for large responses we need more memory
            webClient = builder.codecs(config -> config.defaultCodecs().maxInMemorySize(10485760)).build();
        }
        return webClient;
    }
    
    /**
     * Sets only scheme and host, with no port; callers add the path, query and template variables.
     */
    protected UriBuilder setupUriBuilder(UriBuilder builder) {
        builder.scheme(ssl ? "https" : "http");
        builder.host(host);
        return builder;
    }
    
    /**
     * Any 4xx or 5xx status becomes an error whose message is the status text; 401 maps to
     * RaveClientUnauthorizedException and every other error to RaveClientException.
     */
    public ResponseEntity<DataBuffer> getResponseEntity(WebClient.ResponseSpec spec) {
        Mono<ResponseEntity<DataBuffer>> mono = spec.onStatus(HttpStatus::isError, ( response) -> {
                if (response.statusCode() == HttpStatus.UNAUTHORIZED) {
                return Mono.error(new RaveClientUnauthorizedException(response.statusCode().toString()));
            }
            return Mono.error(new RaveClientException(response.statusCode().toString())); 
            
        }).toEntity(DataBuffer.class);
        
        // block subscribes, which is when the request is actually sent, waits for the full body,
        // and rethrows the mapped exceptions to the caller.
        ResponseEntity<DataBuffer> db =mono.block();
        // An empty body leaves the entity unchanged with a null body.
        DataBuffer body = db.getBody();
        if (body != null) {
            // Copied to the heap, so the pooled buffer the body arrived in is released here.
            DataBuffer copy = DefaultDataBufferFactory.sharedInstance.allocateBuffer(body.readableByteCount()).write(body);
            // The copy has already consumed the readable bytes, so the original buffer can be
            // released while status and headers are carried over below.
            DataBufferUtils.release(body);
            db = ResponseEntity.status(db.getStatusCodeValue()).headers(db.getHeaders()).body(copy);
        }
        return db;        
    } 
    
    /**
     * retrieve is lazy, so the start time is taken just before the request is sent by the blocking
     * call.
     */
    protected RaveResponse handleResponseSpec(WebClient.ResponseSpec spec, ResponseHandler handler) {
        Long startTime = System.currentTimeMillis();
        ResponseEntity<DataBuffer> response = getResponseEntity(spec);

        RaveResponse r = new RaveResponse(response, startTime);
        
        if (handler != null) {
           // The handler runs synchronously on the calling thread and gets the same instance that
           // is returned.
           handler.handle(r);
        }
        
        return r;
    }    
    
    public  String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * call a URL like /RaveWebServices/datasets/ClinicalAuditRecords.odm?studyoid=Demo_DCB_UAT([###])&startid=99169&per_page=5
     * 
     * @param study
     * @param startId
     */
    public RaveResponse getClinicalData(String study, Long startId, Integer pageSize, ResponseHandler handler) {
        LOGGER.info("getClinicalData: {} , {} -> {}",study,startId, pageSize);
        
        // A null startId is sent as 0; pageSize must not be null because its toString is called
        // here.
        WebClient.ResponseSpec spec = getClient().get().uri( (UriBuilder urib)  ->  {
            return setupUriBuilder(urib).path(CLINICAL_RECORDS_URI)
                .queryParam(studyOidParameter, study)
                .queryParam(startIdParameter, (startId != null) ? startId.toString() : 0)
                .queryParam(pageSizeParameter, pageSize.toString())
                .build();
        }).retrieve();
        
        return handleResponseSpec(spec, handler);  
    } 
    
    /**
     * call for the returns the List of StudyDetails
     */
    public RaveResponse getStudies(ResponseHandler handler) {
        // No query parameters; the path keeps its trailing slash.
        WebClient.ResponseSpec spec = getClient().get().uri( (UriBuilder urib)  ->  {
            return setupUriBuilder(urib).path(STUDIES_URI)
                .build();
        }).retrieve();
        
        return handleResponseSpec(spec, handler);  
    }
    
    /**
     * call for the returns the List of Sites
     */
    public RaveResponse getSites(String studyOid, ResponseHandler handler) {
        // The study oid is sent as given, including any environment suffix.
        WebClient.ResponseSpec spec = getClient().get().uri( (UriBuilder urib) -> {
            return setupUriBuilder(urib).path(SITES_URI)
                    .queryParam(studyOidParameter, studyOid)
                    .build();  
        }).retrieve();
        
        return handleResponseSpec(spec, handler);  
    }
    
    /**
     * call for the returns the List of Signatures
     */
    public RaveResponse getSignatures(String studyOid, ResponseHandler handler) {
        // The argument is sent under the studyid parameter.
        WebClient.ResponseSpec spec = getClient().get().uri( (UriBuilder urib)  ->  {
            return setupUriBuilder(urib).path(SIGNATURES_URI)
                    .queryParam(studyIdParameter, studyOid)
                    .build();
        }).retrieve();

        return handleResponseSpec(spec, handler);  
    }    

    /**
     * call to return the MetaDataList [ MetaDataDetails , ...] as ODM
     */
    public RaveResponse getMetaDataListOdm(String study, ResponseHandler handler) {
        
        // The path variable takes the bare study, so "Demo(TEST)" is sent as "Demo"; a null study
        // fails here in replaceAll.
        String studyOidNoEnv = removeStudyEnvironment(study);
        
        WebClient.ResponseSpec spec = getClient().get().uri((UriBuilder urib)  ->  {
            return setupUriBuilder(urib).path(METADATA_VERSIONS_URI)
                    .build(studyOidNoEnv);
        }).retrieve();

        return handleResponseSpec(spec, handler);  
    }

    /**
     * call to return the form/folder/edc-matrix name information for the study
     */
    public RaveResponse getMetaDataMatricesOdm(String studyOid, ResponseHandler handler) {
        
        // The studyoid query value keeps any environment suffix, unlike the metadata path calls.
        WebClient.ResponseSpec spec = getClient().get().uri( (UriBuilder urib)  ->  {
            return setupUriBuilder(urib).path(METADATA_MATRIX_URI)
                    .queryParam(studyOidParameter, studyOid)
                    .build();
        }).retrieve();
        
        return handleResponseSpec(spec, handler);  
    }

    /**
     * call to return a metadata version of the study as ODM
     */
    public RaveResponse getMetaDataVersionOdm(String study, String oid, ResponseHandler handler) {
        
        // The environment suffix is removed before the study goes into the path, as in
        // getMetaDataListOdm.
        String studyOidNoEnv = removeStudyEnvironment(study);

        WebClient.ResponseSpec spec = getClient().get().uri( (UriBuilder urib)  ->   {
            return setupUriBuilder(urib).path(METADATA_VERSION_URI)
                    .build(studyOidNoEnv, oid);
        }).retrieve();
        
        return handleResponseSpec(spec, handler);  
    }
        
    /**
     * Callback given to each fetch method, called once per call after the body has been buffered.
     */
    public interface ResponseHandler {
        public void handle(RaveResponse response);
    }
    
    /**
     * This wraps the response object
     *
     */
    public class RaveResponse {
        
        /**
         * Holds the heap copy made in getResponseEntity, so it stays readable without a release.
         */
        protected ResponseEntity<DataBuffer> response;
        protected Long start;
        
        public RaveResponse(ResponseEntity<DataBuffer> responseEntity, Long start) {
            this.response = responseEntity;
            this.start = start;
        }        
        
        /**
         * Gets the actual stream of the body
         * 
         */
        public InputStream getStream() {
            // The stream shares the buffer's read position, so reading it consumes the data and a
            // second stream starts where the first stopped.
            return response.getBody().asInputStream();
        }
        
        /**
         * If there are more records to get
         * 
         * Link headers are used by pagination
         * 
         * @return Long or null if no more pages
         */
        public Long getNextPage() {
            // Only the first Link header value and the first startid in it are used; a missing
            // header or no match gives null, and a digit run too long for a Long throws
            // NumberFormatException.
            Long next = null;
            if (response.getHeaders().containsKey(linkHeader)) {
                String link = response.getHeaders().get(linkHeader).get(0);
                Matcher m = startIdPattern.matcher(link);
                if (m.find()) {
                    next =  Long.valueOf(m.group(1));
                }                
            } 
            return next;
        }
        
        /**
         * Gets the start time in milliseconds
         */
        public Long getStart() {
            return start;
        }
        
    }

    //////////////////////////////////////////////////////////////////////////////////
    ///////////////////static studyoid manipulators//////////////////////////////////
    
    /**
     * Removes the (TEST) from the end of a study id if present
     * 
     * @param study
     * @return study without extras
     */
    public static String removeStudyEnvironment(String study) {        
        // Inverse of makeStudyParameter for a single suffix: "Demo_DCB(TEST)" gives "Demo_DCB".
        return study.replaceAll(studyOidEnvironmentRegex, "");
    }
    
    /**
     * adds the (ENV) on the end of the study
     * 
     * @param study
     * @param environment
     * @return the value in Demo_DCB(TEST) form
     */
    public static String makeStudyParameter(String study, String environment) {
        
        // No check for an existing suffix, so makeStudyParameter("Demo(TEST)", "PROD") gives
        // "Demo(TEST)(PROD)"; a null environment is appended as "null".
        StringBuilder sb = new StringBuilder(study);
        
        sb.append("(");
        sb.append(environment);
        sb.append(")");        
        return sb.toString();
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////
    /////////////////// XSLT Execution //////////////////////////////////

    /**
     * Transform the input stream with the XSLT, writing to the output stream
     */
    public void transform(InputStream input, OutputStream output)  throws TransformerException  {
        // Streams the transformed result straight to output and leaves closing both streams to the
        // caller.
        StreamSource sourcestream = new StreamSource(input);

        Transformer transformer = getTransformer();
        transformer.transform(sourcestream, new StreamResult(output));        
    }

    /**
     * Buffers the whole transformed document in memory before returning it as a stream, and wraps
     * any TransformerException in RaveClientException.
     */
    public InputStream transform (InputStream input) {
        try {
            StreamSource sourcestream = new StreamSource(input);

            Transformer transformer = getTransformer();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            transformer.transform(sourcestream, new StreamResult(baos));
            return new ByteArrayInputStream(baos.toByteArray());          

        } catch (TransformerException e) {
            throw new RaveClientException(e);
        }
    }    
    
    /**
     * Compiled on first use and reused by both transform methods; a stylesheet configuration error
     * surfaces as IllegalStateException.
     */
    public Transformer getTransformer() {
        if (transformer == null) {              
            try {
                //TRANSFORMER is not thread safe
                TransformerFactory tf = new TransformerFactoryImpl();
                // The relative resource name is resolved against this class's package on the
                // classpath.
                StreamSource stylesource = new StreamSource(RaveOdmClient.class.getResourceAsStream(XSLT_RESOURCE));
                transformer = tf.newTransformer(stylesource);
            } catch (TransformerConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }        
        return transformer;
    }
    

}
