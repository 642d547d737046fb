/*
 * Holds the state of a consent prompt that can stand in front of five flows. A setMode call stores
 * the mode number (login 0, version 1, subscribe 2, ticket 3, private 4) along with any card
 * parameters, and clears progress. setOK then runs SubscribeTask, TicketCardSubTask or
 * PrivateCardSubTask for modes 2 to 4, and their callbacks end progress and post 1 to response;
 * the other modes post 1 at once. setCancel posts 2, so observers read 1 as accepted and 2 as
 * declined. The most recently constructed instance is kept in a static field for getInstance.
 */
package com.synera.cards.client.models;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.task.BaseTask;
import app.task.PrivateCardSubTask;
import app.task.SubscribeTask;
import app.task.TicketCardSubTask;

public class ConsentViewmodel extends ViewModel implements SubscribeTask.SubscribeListener, BaseTask.TaskListener<Bundle> {

    /**
     * Each new instance replaces it, and nothing here clears it.
     */
    private static ConsentViewmodel instance;
    private MutableLiveData<Integer> response = new MutableLiveData<>();
    private MutableLiveData<Boolean> progressStatus = new MutableLiveData<>();
    private int mode;
    private SubscribeParam sParam;
    private SubscribeTicket tParam;
    private SubscribePrivate pParam;

    public ConsentViewmodel(){
        super();
        instance = this;
    }

    public static ConsentViewmodel getInstance() {
        return instance;
    }

    public void setModeLogin(){
        mode = 0;
        progressStatus.postValue(false);
    }

    public void setModeVersion(){
        mode = 1;
        progressStatus.postValue(false);
    }

    public void setModeSubscrib(String cardId){
        mode = 2;
        // Every "OL" in the id is removed, so "OL123" becomes "123".
        String temp = cardId.replace("OL","");
        sParam = new SubscribeParam(temp);
        // postValue lets the mode setters be called from any thread.
        progressStatus.postValue(false);
    }

    public void setModeTicket(String cardId, String serial){
        mode = 3;
        tParam = new SubscribeTicket(cardId, serial);
        progressStatus.postValue(false);
    }

    public void setModePrivate(String cardId, String totp, String level){
        mode = 4;
        pParam = new SubscribePrivate(cardId,totp,level);
        progressStatus.postValue(false);
    }

    public MutableLiveData<Integer> getResponse(){
        return response;
    }

    public MutableLiveData<Boolean> getProgressStatus(){
        return progressStatus;
    }

    public int getMode() {
        return mode;
    }

    public SubscribeParam getSParam() {
        return sParam;
    }

    public SubscribeTicket getTParam() {
        return tParam;
    }
    public SubscribePrivate getPParam(){
        return pParam;
    }

    @Override
    public void onAttatchAgain() {
    }

    @Override
    public void createProgress() {
        progressStatus.postValue(true);
    }

    @Override
    public void dismisProgress() {
        progressStatus.postValue(false);
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onAllFinished() {
    }

    @Override
    public void watingSMS(String startCountTime, String endCountTime, String endText) {
    }

    @Override
    public void confirmSMS(String startCountTime, String endCountTime, String endText, String pastSuccess) {
    }

    @Override
    public void showConsent(String message) {
    }

    @Override
    public void loadSubscribeSuccess(String pastSuccess, String successMsg) {
        // Under LiveData's rules setValue is allowed only on the main thread.
        progressStatus.setValue(false);
        response.setValue(1);
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Bundle values) {
    }

    @Override
    public void onPostExecute(Bundle result) {
        // Picks the flow from the "task" string in the result; any other task name leaves progress
        // and response unchanged.
        if (result.getString("task").contentEquals("privatecardsub")){
            progressStatus.setValue(false);
            response.setValue(1);
        }else if (result.getString("task").contentEquals("ticketcardsub")){
            progressStatus.setValue(false);
            response.setValue(1);
        }
    }

    public void setCancel(){
        response.setValue(2);
    }

    /**
     * A mode must be set first, because with the default mode 0 this only posts 1. For mode 2
     * completion comes through loadSubscribeSuccess, and for modes 3 and 4 through onPostExecute.
     */
    public void setOK(Context context){
        if (mode == 2){
            progressStatus.setValue(true);
            SubscribeTask subtask = new SubscribeTask(context, sParam.cardId, "", "", null, this);
            subtask.execute(0);
        }else if (mode == 4){
            progressStatus.setValue(true);
            PrivateCardSubTask subTask = new PrivateCardSubTask(context,this);
            Bundle b = new Bundle();
            b.putString("CardID", pParam.cardId);
            b.putString("otp",pParam.totp);
            b.putString("level", pParam.level);
            subTask.execute(b);
        }else if (mode == 3){
            // Progress is not raised in this branch, and the task receives only the serial from
            // tParam.
            TicketCardSubTask subTask = new TicketCardSubTask(context,this);
            Bundle b = new Bundle();
            b.putString("serial",tParam.serial);
            subTask.execute(b);
        }else{
            response.setValue(1);
        }
    }
}
