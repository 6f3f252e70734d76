// Stands in for the host platform: a console host that loads a host data file, opens the plugin's form
// and relays a user's lines from standard input:
//   name=value      sets a header field
//   name[N]=value   sets a cell of row N of entryentity, adding rows up to N
//   operation key   runs that operation as succeeded and calls afterDoOperation
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hpfs.formplugin.plugin.FixChgMetaFormPlugin;

public class ConsoleHost {
    private static final Pattern CELL = Pattern.compile("(\\w+)\\[(\\d+)]=(.*)");

    public static void main(String[] args) throws Exception {
        load(args[0]);
        AbstractFormDataModel model = new AbstractFormDataModel() {};
        FormView view = new FormView(model);
        FixChgMetaFormPlugin plugin = new FixChgMetaFormPlugin();
        plugin.setView(view);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            Matcher cell = CELL.matcher(line);
            if (cell.matches()) {
                int row = Integer.parseInt(cell.group(2));
                while (model.getEntryRowCount("entryentity") <= row) {
                    model.createNewEntryRow("entryentity");
                }
                model.setValue(cell.group(1), cell.group(3), row);
            } else if (line.contains("=")) {
                model.setValue(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            } else if (!line.isEmpty()) {
                try {
                    plugin.afterDoOperation(new AfterDoOperationEventArgs(line, new OperationResult(true)));
                } catch (RuntimeException e) {
                    view.showErrorNotification(String.valueOf(e.getMessage()));
                }
            }
        }
    }

    // Each <form unit="..."> holds a deploy file and is deployed; every other element is a row of the
    // entity named by its tag, with its attributes as fields.
    public static void load(String file) throws Exception {
        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
        for (Node node = data.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element)node;
            if ("form".equals(element.getTagName())) {
                MetadataDao.deployMetadata(element.getTextContent().trim(), element.getAttribute("unit"), null);
                continue;
            }
            DynamicObject row = new DynamicObject();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                row.set(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            BusinessDataServiceHelper.save(element.getTagName(), row);
        }
    }
}
