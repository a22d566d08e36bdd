/*
 * Queries the game's connector on its own thread once and publishes the answer through two static
 * fields of GameScreen2.
 */
package gameengine;

final class ConnectThread extends Thread {

	private Transition transition;
	private boolean done;

	ConnectThread(Transition transition) {
		this.transition = transition;
		done = false;
	}
    
    /**
	 * Queries the connector once and records the result.
	 */
	public final void run() {
		if (!done) {
			GameScreen2.connectStatus = transition.game.connector.isEnabled();
			// connectReady tells readers of these static fields that connectStatus now holds the
			// answer; done makes any later call to run do nothing.
			GameScreen2.connectReady = true;
            System.out.println("Thread Connect Status:"+GameScreen2.connectStatus);
			done = true;
		}
	}

}
