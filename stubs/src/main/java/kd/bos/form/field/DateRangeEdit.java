// Stand-in for the form platform's date range editor: the earliest and latest dates it lets the user pick.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
