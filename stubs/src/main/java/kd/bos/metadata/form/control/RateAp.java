/* Stand-in for the host platform: the rate control of a form layout. */
package kd.bos.metadata.form.control;

import java.math.BigDecimal;

import kd.bos.metadata.form.ControlAp;

public class RateAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean allowHalf;
    private String rateType;
    private BigDecimal totalScore;

    public void setAllowHalf(boolean allowHalf) { this.allowHalf = allowHalf; }
    public void setRateType(String rateType) { this.rateType = rateType; }
    public void setTotalScore(BigDecimal totalScore) { this.totalScore = totalScore; }
}
