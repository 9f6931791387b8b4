// One short example of the library's use: it prints what the Rave Web Services server at HOST holds of one
// study, then pages through its clinical audit records, 3 a page, each page turned into the Qualedex form.
// Run with the source launcher on the built classpath (see the README):
//   java -cp target/classes:$(cat target/classpath.txt) example/RaveExample.java HOST USER PASSWORD STUDY ENVIRONMENT VERSION

import com.qualedex.rave.RaveClientException;
import com.qualedex.rave.RaveOdmClient;

public class RaveExample {

    /**
     * Only RaveClientException is caught and turned into exit status 1. Too few arguments throw
     * ArrayIndexOutOfBoundsException, which leaves main with the JVM's own trace.
     */
    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } catch (RaveClientException e) {
            // Printed here: the source launcher fails to trim a trace made on the client's I/O thread.
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void run(String[] args) throws Exception {
        RaveOdmClient client = new RaveOdmClient();
        client.setHost(args[0]);
        client.setBasicAuth(args[1], args[2]);
        // Joins study and environment in the form "Demo_DCB(TEST)".
        String study = RaveOdmClient.makeStudyParameter(args[3], args[4]);

        print("Studies", client.getStudies(null));
        print("Sites of " + study, client.getSites(study, null));
        print("Signatures of " + study, client.getSignatures(study, null));
        print("Metadata versions of " + study, client.getMetaDataListOdm(study, null));
        print("Version folders of " + study, client.getMetaDataMatricesOdm(study, null));
        print("Metadata version " + args[5], client.getMetaDataVersionOdm(study, args[5], null));

        // A null start asks for the first page. The loop stops at the first response that names no
        // next page.
        Long next = null;
        int page = 1;
        do {
            RaveOdmClient.RaveResponse response = client.getClinicalData(study, next, 3, null);
            // The page number is printed before it is incremented, so numbering starts at 1.
            System.out.println("== Clinical audit records, page " + page++);
            client.transform(response.getStream()).transferTo(System.out);
            System.out.println();
            next = response.getNextPage();
        } while (next != null);
    }

    static void print(String title, RaveOdmClient.RaveResponse response) throws Exception {
        System.out.println("== " + title);
        response.getStream().transferTo(System.out);
        System.out.println();
    }
}
