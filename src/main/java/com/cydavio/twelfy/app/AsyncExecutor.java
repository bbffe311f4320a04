package com.cydavio.twelfy.app;

/**
 * Use a dispatch queue to perform certain async operations.
 * <p>
 * Examples:
 * 1. Network request and response listening
 * 2. Gathering data for list view
 */
public class AsyncExecutor {
	/**
	 * Two separate named queues, so network and list work does not share a queue with main-queue
	 * work.
	 */
	public volatile static DispatchQueue mainQueue = new DispatchQueue("MainQueue");
	public volatile static DispatchQueue networkAndListQueue = new DispatchQueue("NetworkAndListQueue");
}
