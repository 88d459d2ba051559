/**
 * Groups a name, the routTag, routAttrNam, routAttrVal and routWith settings, and
 * XmlDiagElementValueAdd matchers: one each for the coming connection's label and order, and
 * per-slot arrays for leaving-connection label, order and visibility.
 */
public class XmlDiagConnElement {
    static int MAX_LEAVING_CONNS=3;
    String name,routTag,routAttrNam,routAttrVal;
    long routWith;
    XmlDiagElementValueAdd[] leavingConnLabel;
    XmlDiagElementValueAdd[] leavingConnOrder;
    XmlDiagElementValueAdd[] leavingConnVisibility;
    XmlDiagElementValueAdd comingConnLabel;
    XmlDiagElementValueAdd comingConnOrder;
    String comingConnOrderInit,leavingConnInit;

    public XmlDiagConnElement(String nam, String tag, String attrNam, String attrVal,long rwith) {
        name=nam;
        routTag=tag;
        routAttrNam=attrNam;
        routAttrVal=attrVal;
        routWith=rwith;

        // Each array has MAX_LEAVING_CONNS (3) slots, which stay null until assigned.
        leavingConnLabel= new XmlDiagElementValueAdd[MAX_LEAVING_CONNS];
        leavingConnOrder= new XmlDiagElementValueAdd[MAX_LEAVING_CONNS];
        leavingConnVisibility= new XmlDiagElementValueAdd[MAX_LEAVING_CONNS];
    }

}
