package com.evbetia.player.model.update.validators;

/**
 * Validator that accepts every response; used where no validator is given.
 */
public class EmptyHttpResponseValidator extends HttpResponseValidatorBase {
}
