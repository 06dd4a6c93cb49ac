/*
 * Turns exceptions that escape REST controllers into a DqdErrorAdviceDTO response body, with an
 * HTTP status and a reason code that clients can branch on. Every handler copies the exception
 * message into the body unchanged. Not-found exceptions become 404, the three validation-style
 * exceptions become 400 with distinct reasons, and any other exception falls through to the
 * catch-all 500 handler.
 */
package com.garnolor.dqd.internal.rest.exceptions;

import com.garnolor.dqd.client.model.DqdErrorAdviceDTO;
import com.garnolor.dqd.client.model.DqdErrorResult;
import com.garnolor.dqd.commons.exceptions.DqdDatamartVersionValidationException;
import com.garnolor.dqd.commons.exceptions.DqdProcessingNotFoundException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Advices to handle DQD exceptions thrown from controllers.
 */
@RestControllerAdvice
public class DqdRestControllerAdvice {

    /**
     * One handler covers two unrelated exception types, so its parameter is declared as the common
     * type Exception.
     */
    @ExceptionHandler({DqdRestNotFoundException.class, DqdProcessingNotFoundException.class})
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public DqdErrorAdviceDTO notFound(Exception e) {
        DqdErrorAdviceDTO advice = new DqdErrorAdviceDTO();
        advice.setReason(DqdErrorResult.NOT_FOUND);
        advice.setMessage(e.getMessage());
        return advice;
    }

    @ExceptionHandler(DqdRestBadRequestException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public DqdErrorAdviceDTO badRequest(DqdRestBadRequestException e) {
        DqdErrorAdviceDTO advice = new DqdErrorAdviceDTO();
        advice.setReason(DqdErrorResult.VALIDATION);
        advice.setMessage(e.getMessage());
        return advice;
    }

    /**
     * This handler and badRequest both answer 400, so only the reason field tells a datamart
     * version problem apart from plain request validation.
     */
    @ExceptionHandler(DqdDatamartVersionValidationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public DqdErrorAdviceDTO datamartVersionValidation(DqdDatamartVersionValidationException e) {
        DqdErrorAdviceDTO advice = new DqdErrorAdviceDTO();
        advice.setReason(DqdErrorResult.DATAMART_VERSION_INVALID);
        advice.setMessage(e.getMessage());
        return advice;
    }

    @ExceptionHandler(DqdRestMissingDatamartException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public DqdErrorAdviceDTO datamartMissing(DqdRestMissingDatamartException e) {
        DqdErrorAdviceDTO advice = new DqdErrorAdviceDTO();
        advice.setReason(DqdErrorResult.DATAMART_MISSING);
        advice.setMessage(e.getMessage());
        return advice;
    }

    /**
     * Catch-all for any exception type not matched above; Spring picks the most specific matching
     * handler, so this one only applies when no other fits.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public DqdErrorAdviceDTO unknownError(Exception e) {
        DqdErrorAdviceDTO advice = new DqdErrorAdviceDTO();
        advice.setReason(DqdErrorResult.OTHER);
        advice.setMessage(e.getMessage());
        return advice;
    }
}
