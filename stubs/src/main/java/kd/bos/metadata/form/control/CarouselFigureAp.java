/* Stand-in for the host platform: the carousel figure control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class CarouselFigureAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String carouselTime;

    public void setCarouselTime(String carouselTime) { this.carouselTime = carouselTime; }
}
