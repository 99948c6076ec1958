package app.http;

import app.rx.ObservableOnSubscribe;

/**
 * Has no members; it only gives its subclasses the ObservableOnSubscribe type.
 */
abstract class AbstractEmitter implements ObservableOnSubscribe {
}
