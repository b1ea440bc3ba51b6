/* Stand-in for the host platform: one finding of the data-model validator; level 2 is an error, 1 a warning. */
package kd.bos.datamodel.metadata.exception;

public class DataModelValidatorInfo {

    private final int level;
    private final String dataModelNumber;
    private final String validatorType;
    private final String validatorNumber;
    private final String validatorName;
    private final String result;

    public DataModelValidatorInfo(int level, String dataModelNumber, String validatorType, String validatorNumber,
            String validatorName, String result) {
        this.level = level;
        this.dataModelNumber = dataModelNumber;
        this.validatorType = validatorType;
        this.validatorNumber = validatorNumber;
        this.validatorName = validatorName;
        this.result = result;
    }

    public int getLevel() { return level; }
    public String getDataModelNumber() { return dataModelNumber; }
    public String getValidatorType() { return validatorType; }
    public String getValidatorNumber() { return validatorNumber; }
    public String getValidatorName() { return validatorName; }
    public String getResult() { return result; }
}
