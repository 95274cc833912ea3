package jaltaria.model.pairing;

import jaltaria.model.page.ConnectionListener;

/** A pairing page listening to its model; the model may call it from any thread. */
public interface PairingListener extends ConnectionListener {
}
