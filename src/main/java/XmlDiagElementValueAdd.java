/*
 * Matches a nested path of XML start elements and, once the whole path has been seen, returns the
 * value of one attribute. Each row of elems holds an element name followed by attribute-name and
 * substring pairs that must all be found, and actPos counts how many rows have matched so far.
 * Callers pass each start element to one of the two tryGetValue overloads, one taking SAX
 * Attributes and the other parallel name and value arrays, and call resetPosition to start
 * matching again.
 */
import org.xml.sax.Attributes;

public class XmlDiagElementValueAdd {
    /**
     * Row i is {elementName, attrName1, substring1, attrName2, substring2, ...}; a row of length
     * one matches on the element name alone.
     */
    String[][] elems;
    public String valAttr;
    /**
     * Index of the next row to match; it only grows until resetPosition sets it back to 0.
     */
    int actPos;

    /**
     * Copies every row, so later changes to the caller's arrays do not affect matching. A null
     * array leaves elems null, and any element then yields its valAttr value.
     */
    public XmlDiagElementValueAdd(String[][] superelements, String valueAttribute) {
        actPos=0;
        if(superelements!=null){
            elems=new String[superelements.length][];

            for(int i=0;i<superelements.length;i++){
                elems[i]= new String[superelements[i].length];
                for(int j=0;j<superelements[i].length;j++){
                    elems[i][j]=superelements[i][j];
                }
            }
        }
        valAttr=valueAttribute;
    }

    /**
     * Leaves each row null, so every index must be filled with setElement before matching.
     */
    public XmlDiagElementValueAdd(int nelem, String valueAttribute) {
        elems= new String[nelem][];
        valAttr=valueAttribute;
    }

    /**
     * Copies the given row into slot inx, replacing any earlier row.
     */
    public void setElement(int inx,String[] ele) {
        elems[inx]= new String[ele.length];
        for(int i=0;i<ele.length;i++){
            elems[inx][i]=ele[i];
        }
    }

    public String tryGetValue(String  localName,String qName,Attributes attributes) {
        if(qName!=null){
            if(elems!=null){
                // For example, with rows {{"a"},{"b","k","x"}} and valAttr "v", element a moves
                // actPos to 1, and element b whose k contains x moves it to 2 and returns b's v
                // attribute. A name that does not match the current row returns null without
                // advancing, and so does a matching name whose attributes fail.
                if(qName.equals(elems[actPos][0])){
                    if(elems[actPos].length>1){
                        boolean goodAdd=true;
                        for(int i=1;i<elems[actPos].length;i+=2){
                            String s1=attributes.getValue(elems[actPos][i]);
                            if(s1==null || s1.indexOf(elems[actPos][i+1])<0) {goodAdd=false;break;}
                        }
                        if(goodAdd){
                            actPos++;
                            if(actPos>=elems.length && valAttr!=null){
                                return attributes.getValue(valAttr);
                            }
                        }
                        else return null; // wrong struct
                    }else{
                        actPos++;
                        if(actPos>=elems.length && valAttr!=null){
                            return attributes.getValue(valAttr);
                        }
                    }
                }
            }
            else if(valAttr!=null){
                return attributes.getValue(valAttr);
            }
        }
        else if(qName==null && attributes==null && elems!=null && actPos>=elems.length){
            return localName;
        }
        return null;
    }

    public void resetPosition(){
        actPos=0;
    }

    /**
     * Same matching, with attributes given as natts name/value pairs. With no valAttr the only
     * result is localName after a complete match; with elems null, the valAttr value is looked up
     * directly.
     */
    public String tryGetValue(String localName, String qName, String[] atts_nam, String[] atts_val, int natts) {
        if(valAttr==null){
            if(qName==null && atts_nam==null && elems!=null && actPos>=elems.length){
                return localName;
            }
            return null;
        }
        else if(elems!=null){
            if(qName==null){
                return null;
            }
            if(qName.equals(elems[actPos][0])){
                if(elems[actPos].length>1){
                    boolean goodAdd=true;
                    for(int i=1;i<elems[actPos].length;i+=2){
                        int j;
                        // Each required pair needs some attribute with exactly that name whose
                        // value contains the substring; j reaching natts means none did.
                        for(j=0;j<natts;j++){
                            if(atts_nam[j].equals(elems[actPos][i])
                                    && atts_val[j].indexOf(elems[actPos][i+1])>=0){
                                break;// we are happy
                            }
                        }
                        if(j>=natts){
                            goodAdd=false;
                            break;
                        }
                    }
                    if(goodAdd){
                        actPos++;
                        if(actPos>=elems.length && valAttr!=null){
                            for(int j=0;j<natts;j++){
                                if(atts_nam[j].equals(valAttr)){
                                    return (atts_val[j]);
                                }
                            }
                            return null;
                        }
                    }
                    else return null; // wrong struct
                }else{
                    actPos++;
                    if(actPos>=elems.length && valAttr!=null){
                        for(int j=0;j<natts;j++){
                            if(atts_nam[j].equals(valAttr)){
                                return (atts_val[j]);
                            }
                        }
                        return null;
                    }
                }
            }
        }
        else if(valAttr!=null){
            for(int j=0;j<natts;j++){
                if(atts_nam[j].equals(valAttr)){
                    return (atts_val[j]);
                }
            }
            return null;
        }
        return null;
    }
}
