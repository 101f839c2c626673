/*
 * Counts the rows of a run in three groups: pending, finished without error, and failed. Each
 * countRow call moves one row from pending into one of the finished counters. The three counters
 * therefore keep the same sum unless a setter changes them.
 */
package com.torletix.interfaces.beans;

public class ComponentProcessingMessagesSummary {
	private long numberOfRowsToBeProcessed;
	private long numberOfRowsProcessedWithError;
	private long numberOfRowsProcessedOk;
	
	public ComponentProcessingMessagesSummary(){
		
	}
	
	public ComponentProcessingMessagesSummary(long numberOfRowsToBeProcessed){
		this.numberOfRowsToBeProcessed=numberOfRowsToBeProcessed;
		// Only pending is given a value here. The ok counter starts at zero, the default for a
		// long.
		this.numberOfRowsProcessedWithError=0;
	}

	public long getNumberOfRowsProcessedOk() {
		return numberOfRowsProcessedOk;
	}

	public void setNumberOfRowsProcessedOk(long numberOfRowsProcessedOk) {
		this.numberOfRowsProcessedOk = numberOfRowsProcessedOk;
	}

	public long getNumberOfRowsProcessedWithError() {
		return numberOfRowsProcessedWithError;
	}

	public void setNumberOfRowsProcessedWithError(long numberOfRowsProcessedWithError) {
		this.numberOfRowsProcessedWithError = numberOfRowsProcessedWithError;
	}

	public long getNumberOfRowsToBeProcessed() {
		return numberOfRowsToBeProcessed;
	}

	public void setNumberOfRowsToBeProcessed(long numberOfRowsToBeProcessed) {
		this.numberOfRowsToBeProcessed = numberOfRowsToBeProcessed;
	}
	
	private void decrementNumberOfRowsToBeProcessed(){
		this.numberOfRowsToBeProcessed--;
	}
	
	private void incrementNumberOfRowsProcessedOk(){
		this.numberOfRowsProcessedOk++;		
	}
	
	private void incrementNumberOfRowsProcessedWithError(){
		this.numberOfRowsProcessedWithError++;		
	}

	/**
	 * Example: a summary built with 1 starts at pending 1, ok 0 and ends at pending 0, ok 1.
	 */
	public void countRowProcessedOK(){
		decrementNumberOfRowsToBeProcessed();
		incrementNumberOfRowsProcessedOk();
	}

	/**
	 * The throwable is accepted but not stored. Only the counters change.
	 */
	public void countRowProcessedWithError(Throwable e){
		decrementNumberOfRowsToBeProcessed();
		incrementNumberOfRowsProcessedWithError();
	}
}
