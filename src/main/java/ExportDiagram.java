/** Class used for exporting one 
*     diagram to a server when 
*     demo of the diagram is 
*     launched to the server
*/
public class ExportDiagram {
    /**
     * Message text; no code in this class assigns it, so it stays null.
     */
    String mess;
}
