/*
 * Exercises RaveOdmClient over plain HTTP against one MockWebServer, which is started once for the
 * class and shared by every test. Each test gets a fresh client aimed at localhost, queues a
 * canned answer, makes the call, and then takes the recorded request to check its path, query or
 * headers. Because the server answers and records requests in order, every queued answer must be
 * matched by one takeRequest, or later tests would read a stale request. The last tests cover the
 * static study-OID helpers and transform, which turns each ItemData of an ODM document into a flat
 * record element.
 */
package com.qualedex.rave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.buffer.PooledDataBuffer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.qualedex.rave.RaveOdmClient.RaveResponse;
import com.qualedex.rave.RaveOdmClient.ResponseHandler;

/**
 * Drives RaveOdmClient against a MockWebServer on port 80, since the client builds its URIs from
 * the host alone.
 */
public class RaveOdmClientTest {

    /**
     * Every answer sent through the call helper carries this body, and its bytes must read back
     * unchanged from RaveResponse.getStream.
     */
    private static final String BODY = "<ODM/>";
    /**
     * Holds one subject, one event, one form and two ItemData, so transform must yield exactly two
     * records, in the order assertRecords expects.
     */
    private static final String ODM = "<ODM xmlns=\"http://www.cdisc.org/ns/odm/v1.3\">"
            + "<ClinicalData StudyOID=\"Demo_DCB(TEST)\"><SubjectData SubjectKey=\"S1\">"
            + "<StudyEventData StudyEventOID=\"SCREEN\"><FormData FormOID=\"VS\"><ItemGroupData>"
            + "<ItemData ItemOID=\"VS.HEIGHT\" Value=\"180\"/><ItemData ItemOID=\"VS.WEIGHT\" Value=\"75\"/>"
            + "</ItemGroupData></FormData></StudyEventData></SubjectData></ClinicalData></ODM>";

    /**
     * Static because it is started once in startServer; its queue of answers and recorded requests
     * carries over from test to test.
     */
    private static MockWebServer server;
    private RaveOdmClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
        server.start(80);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void setUp() {
        client = new RaveOdmClient();
        // Turned off so that calls go over plain HTTP, which the mock server speaks, since it is
        // given no TLS setup.
        client.ssl = false;
        client.setHost("localhost");
    }

    /**
     * Answers one call with BODY and checks that the body reads back and the handler gets the
     * response that the call returns.
     */
    private RecordedRequest call(MockResponse answer, Function<ResponseHandler, RaveResponse> call) throws Exception {
        // The body is set on the caller's answer, so headers the caller has already added, such as
        // Link, go out with BODY.
        server.enqueue(answer.setBody(BODY));
        // A one-element array lets the handler lambda record the response it receives.
        RaveResponse[] handled = new RaveResponse[1];
        // assertSame on the next line proves that the client hands the handler the very response
        // it returns.
        RaveResponse response = call.apply(r -> handled[0] = r);
        assertSame(response, handled[0]);
        assertEquals(BODY, new String(response.getStream().readAllBytes(), StandardCharsets.UTF_8));
        // Nothing releases the body later, so it must not be left in a pooled buffer.
        assertFalse(response.response.getBody() instanceof PooledDataBuffer);
        // The timed takeRequest returns null if nothing arrived within 5 seconds, so a call that
        // never reached the server fails on getPath instead of hanging.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private RecordedRequest call(Function<ResponseHandler, RaveResponse> call) throws Exception {
        return call(new MockResponse(), call);
    }

    @Test
    public void datasetCallsReachTheirPaths() throws Exception {
        assertEquals("/RaveWebServices/studies/", call(h -> client.getStudies(h)).getPath());
        assertEquals("/RaveWebServices/datasets/Sites.odm?studyoid=Demo_DCB(TEST)",
                call(h -> client.getSites("Demo_DCB(TEST)", h)).getPath());
        // Signatures take a studyid parameter, while the other datasets take studyoid.
        assertEquals("/RaveWebServices/datasets/Signatures.odm?studyid=Demo_DCB(TEST)",
                call(h -> client.getSignatures("Demo_DCB(TEST)", h)).getPath());
        assertEquals("/RaveWebServices/datasets/VersionFolders.odm?studyoid=Demo_DCB(TEST)",
                call(h -> client.getMetaDataMatricesOdm("Demo_DCB(TEST)", h)).getPath());
    }

    @Test
    public void metadataCallsDropTheEnvironment() throws Exception {
        // The environment in parentheses is dropped for metadata paths, so Demo_DCB(TEST) becomes
        // Demo_DCB in the path.
        assertEquals("/RaveWebServices/metadata/studies/Demo_DCB/versions",
                call(h -> client.getMetaDataListOdm("Demo_DCB(TEST)", h)).getPath());
        assertEquals("/RaveWebServices/metadata/studies/Demo_DCB/versions/1001",
                call(h -> client.getMetaDataVersionOdm("Demo_DCB(TEST)", "1001", h)).getPath());
    }

    @Test
    public void clinicalDataPagesByTheLinkHeader() throws Exception {
        RaveResponse[] first = new RaveResponse[1];
        // getNextPage takes the startid from this rel="next" link, so the 99169 in it must come
        // back as a Long.
        RecordedRequest request = call(new MockResponse().addHeader("Link",
                "<https://localhost/RaveWebServices/datasets/ClinicalAuditRecords.odm?studyoid=Demo_DCB(TEST)&startid=99169&per_page=5>; rel=\"next\""),
                h -> first[0] = client.getClinicalData("Demo_DCB(TEST)", null, 5, h));
        // When no start is given, the client asks for startid=0.
        assertEquals("/RaveWebServices/datasets/ClinicalAuditRecords.odm?studyoid=Demo_DCB(TEST)&startid=0&per_page=5",
                request.getPath());
        assertEquals(Long.valueOf(99169), first[0].getNextPage());

        RaveResponse[] last = new RaveResponse[1];
        request = call(h -> last[0] = client.getClinicalData("Demo_DCB(TEST)", 99169L, 5, h));
        assertEquals("/RaveWebServices/datasets/ClinicalAuditRecords.odm?studyoid=Demo_DCB(TEST)&startid=99169&per_page=5",
                request.getPath());
        // This answer has no Link header, so getNextPage is null, which is what ends the example's
        // paging loop.
        assertNull(last[0].getNextPage());
    }

    @Test
    public void basicAuthIsSentUntilCleared() throws Exception {
        client.setBasicAuth("rave", "secret");
        // The expected value is the Basic header built from the user and password set just above.
        assertEquals("Basic cmF2ZTpzZWNyZXQ=", call(h -> client.getStudies(h)).getHeader("Authorization"));

        // Passing null for both clears the credentials, so the next request carries no
        // Authorization header.
        client.setBasicAuth(null, null);
        assertNull(call(h -> client.getStudies(h)).getHeader("Authorization"));
    }

    @Test
    public void errorStatusesBecomeExceptions() throws Exception {
        // A 401 status must map to the unauthorized subclass, and any other error status, such as
        // 500, to the base RaveClientException.
        server.enqueue(new MockResponse().setResponseCode(401));
        assertThrows(RaveClientUnauthorizedException.class, () -> client.getStudies(null));

        server.enqueue(new MockResponse().setResponseCode(500));
        RaveClientException e = assertThrows(RaveClientException.class, () -> client.getStudies(null));
        assertFalse(e instanceof RaveClientUnauthorizedException);
        // These two calls bypass the call helper, so both recorded requests are taken here to
        // leave the shared queue empty.
        server.takeRequest(5, TimeUnit.SECONDS);
        server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void studyOidHelpers() {
        assertEquals("Demo_DCB", RaveOdmClient.removeStudyEnvironment("Demo_DCB(TEST)"));
        // An OID with no parenthesized environment comes back unchanged.
        assertEquals("Demo_DCB", RaveOdmClient.removeStudyEnvironment("Demo_DCB"));
        assertEquals("Demo_DCB(TEST)", RaveOdmClient.makeStudyParameter("Demo_DCB", "TEST"));
    }

    /**
     * Checks that each record repeats the study, subject, event and form of its ItemData's
     * ancestors, followed by that ItemData's own OID and value, in document order.
     */
    private static void assertRecords(InputStream output) throws Exception {
        NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(output)
                .getElementsByTagName("record");
        assertEquals(2, records.getLength());
        String[][] expected = {{"VS.HEIGHT", "180"}, {"VS.WEIGHT", "75"}};
        for (int i = 0; i < 2; i++) {
            Element record = (Element) records.item(i);
            assertEquals("Demo_DCB(TEST)", record.getAttribute("study"));
            assertEquals("S1", record.getAttribute("subject"));
            assertEquals("SCREEN", record.getAttribute("event"));
            assertEquals("VS", record.getAttribute("form"));
            assertEquals(expected[i][0], record.getAttribute("item"));
            assertEquals(expected[i][1], record.getAttribute("value"));
        }
    }

    @Test
    public void transformTurnsItemDataIntoRecords() throws Exception {
        // Both forms of transform are checked: the one that returns an InputStream and the one
        // that writes into a given OutputStream.
        assertRecords(client.transform(new ByteArrayInputStream(ODM.getBytes(StandardCharsets.UTF_8))));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        client.transform(new ByteArrayInputStream(ODM.getBytes(StandardCharsets.UTF_8)), output);
        assertRecords(new ByteArrayInputStream(output.toByteArray()));
    }

    @Test
    public void transformOfMalformedXmlFails() {
        // Truncated XML must surface as a RaveClientException.
        assertThrows(RaveClientException.class,
                () -> client.transform(new ByteArrayInputStream("<ODM".getBytes(StandardCharsets.UTF_8))));
    }
}
