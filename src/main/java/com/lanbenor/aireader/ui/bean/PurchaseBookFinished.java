/*
 * Reports the outcome of a purchase batch as two counts, successes and total, set by the
 * constructor and each changeable through a setter.
 */
package com.lanbenor.aireader.ui.bean;

public class PurchaseBookFinished {
    int Success;
    int Total;
  
    public PurchaseBookFinished(int Success,int Total){
        this.Success = Success;
        this.Total = Total;
    }

    public int getSuccess() {
        return Success;
    }

    public void setSuccess(int success) {
        Success = success;
    }

    public int getTotal() {
        return Total;
    }

    public void setTotal(int total) {
        Total = total;
    }
}
