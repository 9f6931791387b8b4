// A stand-in for the Medidata Rave Web Services server, which can't be had here: it answers the calls that
// RaveOdmClient makes, over TLS on localhost port 443, from one ODM 1.3 file read at start.
// Run: java stubs/RaveStub.java ODM_FILE USER PASSWORD KEYSTORE (a PKCS12 keystore, password changeit)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers from one ODM file held in memory, not from live study data. It accepts only the single
 * user and password given at start, and gives 404 for any other path and for an unknown study or
 * version. A request that throws, for example one with no per_page for ClinicalAuditRecords, is
 * closed without any status being sent.
 */
public class RaveStub {

    static final String NS = "http://www.cdisc.org/ns/odm/v1.3";
    static final String BASE = "/RaveWebServices/";
    static final Pattern METADATA = Pattern.compile(BASE + "metadata/studies/([^/]+)/versions(?:/([^/]+))?");

    static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    static Element store;
    /** The answer being built; requests are taken one at a time, on the server's single thread. */
    static Document answer;

    public static void main(String[] args) throws Exception {
        factory.setNamespaceAware(true);
        store = factory.newDocumentBuilder().parse(new File(args[0])).getDocumentElement();
        String credentials = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[3])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                } else if (answer(exchange)) {
                    byte[] body = serialize();
                    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Rave stand-in listening on https://localhost/" + BASE.substring(1));
    }

    /**
     * Builds the ODM answer to one request into {@code answer}; false when the study, version or path is unknown.
     */
    static boolean answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        answer = factory.newDocumentBuilder().newDocument();
        Element odm = answer.createElementNS(NS, "ODM");
        odm.setAttribute("ODMVersion", "1.3");
        odm.setAttribute("FileType", "Snapshot");
        answer.appendChild(odm);

        Matcher metadata = METADATA.matcher(path);
        if (path.equals(BASE + "studies/")) {
            for (Element study : children(store, "Study")) {
                odm.appendChild(copy(study, "GlobalVariables", "BasicDefinitions"));
            }
            return true;
        } else if (metadata.matches()) {
            Element study = null;
            for (Element each : children(store, "Study")) {
                if (each.getAttribute("OID").replaceAll("\\(.*?\\)\\z", "").equals(metadata.group(1))) {
                    study = each;
                }
            }
            if (study == null) {
                return false;
            }
            Element copy = (Element) odm.appendChild(copy(study, "GlobalVariables", "BasicDefinitions"));
            boolean found = metadata.group(2) == null;
            for (Element version : children(study, "MetaDataVersion")) {
                if (metadata.group(2) == null) {
                    Element listed = (Element) copy.appendChild(answer.createElementNS(NS, "MetaDataVersion"));
                    listed.setAttribute("OID", version.getAttribute("OID"));
                    listed.setAttribute("Name", version.getAttribute("Name"));
                } else if (version.getAttribute("OID").equals(metadata.group(2))) {
                    copy.appendChild(answer.importNode(version, true));
                    found = true;
                }
            }
            return found;
        } else if (path.equals(BASE + "datasets/Sites.odm") || path.equals(BASE + "datasets/Signatures.odm")) {
            boolean sites = path.endsWith("Sites.odm");
            Element admin = find("AdminData", "StudyOID", query.get(sites ? "studyoid" : "studyid"));
            if (admin == null) {
                return false;
            }
            odm.appendChild(copy(admin, sites ? "Location" : "SignatureDef"));
            return true;
        } else if (path.equals(BASE + "datasets/VersionFolders.odm")) {
            Element study = find("Study", "OID", query.get("studyoid"));
            if (study == null) {
                return false;
            }
            Element copy = (Element) odm.appendChild(copy(study, "GlobalVariables"));
            for (Element version : children(study, "MetaDataVersion")) {
                Element folders = (Element) copy.appendChild(copy(version));
                for (Element folder : children(version, "StudyEventDef")) {
                    folders.appendChild(copy(folder, "FormRef"));
                }
            }
            return true;
        } else if (path.equals(BASE + "datasets/ClinicalAuditRecords.odm")) {
            String studyOid = query.get("studyoid");
            if (find("Study", "OID", studyOid) == null) {
                return false;
            }
            long start = Long.parseLong(query.getOrDefault("startid", "0"));
            int perPage = Integer.parseInt(query.get("per_page"));
            List<Element> records = new ArrayList<>();
            for (Element data : children(store, "ClinicalData")) {
                if (data.getAttribute("StudyOID").equals(studyOid) && auditId(data) >= start) {
                    records.add(data);
                }
            }
            records.sort(Comparator.comparingLong(RaveStub::auditId));
            for (Element data : records.subList(0, Math.min(perPage, records.size()))) {
                odm.appendChild(answer.importNode(data, true));
            }
            if (records.size() > perPage) {
                exchange.getResponseHeaders().set("Link", "<https://localhost" + path + "?studyoid=" + studyOid
                        + "&startid=" + auditId(records.get(perPage)) + "&per_page=" + perPage + ">; rel=\"next\"");
            }
            return true;
        }
        return false;
    }

    /** The ID of the first AuditRecord within a ClinicalData element. */
    static long auditId(Element data) {
        return Long.parseLong(((Element) data.getElementsByTagNameNS(NS, "AuditRecord").item(0)).getAttribute("ID"));
    }

    /** The child elements of the store or of a copy with the given local name. */
    static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getLocalName())) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    /** The top-level store element with the given name whose attribute has the value, or null. */
    static Element find(String name, String attribute, String value) {
        for (Element each : children(store, name)) {
            if (each.getAttribute(attribute).equals(value)) {
                return each;
            }
        }
        return null;
    }

    /** A copy of the element into the answer, its attributes with only the named children, whole. */
    static Element copy(Element source, String... keep) {
        Element copy = (Element) answer.importNode(source, false);
        for (String name : keep) {
            for (Element child : children(source, name)) {
                copy.appendChild(answer.importNode(child, true));
            }
        }
        return copy;
    }

    static byte[] serialize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
        return out.toByteArray();
    }
}
