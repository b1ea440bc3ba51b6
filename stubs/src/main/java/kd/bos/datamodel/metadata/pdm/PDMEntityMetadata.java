/* Stand-in for the host platform: a data model as read (id, number, name, packages) and its validation results. */
package kd.bos.datamodel.metadata.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.metadata.exception.DataModelValidatorInfo;

public class PDMEntityMetadata {

    private String id;
    private String number;
    private String name;
    private List<DMPackageAp> packageAps = new ArrayList<>();
    private final List<DataModelValidatorInfo> validatorInfos = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<DMPackageAp> getPackageAps() { return packageAps; }
    public void setPackageAps(List<DMPackageAp> packageAps) { this.packageAps = packageAps; }
    public List<DataModelValidatorInfo> getValidatorInfos() { return validatorInfos; }
}
