// Stands in for the host platform: reads a stand-in deploy file, plain XML whose DesignFormMeta
// elements carry Id, Number, ParentId, InheritPath, BizappId and Isv as attributes.
package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.form.DesignFormMeta;

public class DcxmlSerializer {
    public DcxmlSerializer(Object binder) {
    }

    // Stand-in files hold no collection primary keys, so there is nothing to ignore.
    public void setColloctionIgnorePKValue(boolean ignore) {
    }

    public Object deserializeFromString(String text, Object baseObject) {
        NodeList forms;
        try {
            forms = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text))).getElementsByTagName("DesignFormMeta");
        } catch (Exception e) {
            throw new KDBizException("Bad deploy file: " + e.getMessage());
        }
        List<AbstractDesignMeta> designMetas = new ArrayList<>();
        for (int i = 0; i < forms.getLength(); i++) {
            NamedNodeMap attributes = forms.item(i).getAttributes();
            Map<String, String> values = new HashMap<>();
            for (int j = 0; j < attributes.getLength(); j++) {
                values.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
            designMetas.add(new DesignFormMeta(values));
        }
        return new DeployMetadata(designMetas);
    }
}
