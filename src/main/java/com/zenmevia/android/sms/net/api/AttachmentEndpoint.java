/*
 * Static wrappers over the attachment API. Each method builds the matching request object, copies
 * its arguments into it and posts it to a fixed path through Api.request, returning the typed
 * response unchanged. Every method except createAttachment takes an attachment key, which tells
 * the server which attachment the call is about. The methods cover creating an attachment,
 * registering its parts, marking a part as uploaded, listing the parts and allowing phone numbers
 * to access it.
 */
package com.zenmevia.android.sms.net.api;

import com.zenmevia.api.domain.attachment.AttachmentAddPartRequest;
import com.zenmevia.api.domain.attachment.AttachmentAddPartResponse;
import com.zenmevia.api.domain.attachment.AttachmentAllowMsisdnsRequest;
import com.zenmevia.api.domain.attachment.AttachmentAllowMsisdnsResponse;
import com.zenmevia.api.domain.attachment.AttachmentCreateRequest;
import com.zenmevia.api.domain.attachment.AttachmentCreateResponse;
import com.zenmevia.api.domain.attachment.AttachmentGetPartsRequest;
import com.zenmevia.api.domain.attachment.AttachmentGetPartsResponse;
import com.zenmevia.api.domain.attachment.AttachmentUploadedPartRequest;
import com.zenmevia.api.domain.attachment.AttachmentUploadedPartResponse;

public class AttachmentEndpoint {
	/**
	 * The create request carries no fields of its own; all identifying data comes back in the
	 * response.
	 */
	public static AttachmentCreateResponse createAttachment() {
		final AttachmentCreateRequest request = new AttachmentCreateRequest();
		return Api.request("/attachment/create", request, AttachmentCreateResponse.class);
	}

	/**
	 * Registers one part under the attachment key with its type id, file name, size and preview
	 * flag; the size is an int, so it cannot exceed Integer.MAX_VALUE.
	 */
	public static AttachmentAddPartResponse addAttachmentPart(final String attachmentKey, final int typeId, final String fileName, final int fileSize, final boolean preview) {
		final AttachmentAddPartRequest request = new AttachmentAddPartRequest();
		request.setAttachmentKey(attachmentKey);
		request.setTypeId(typeId);
		request.setFileName(fileName);
		request.setFileSize(fileSize);
		request.setPreview(preview);
		return Api.request("/attachment/part/add", request, AttachmentAddPartResponse.class);
	}

	/**
	 * Tells the server that the part with this id has finished uploading; partId must refer to a
	 * part already registered under the same key.
	 */
	public static AttachmentUploadedPartResponse setPartUploaded(final String attachmentKey, final int partId) {
		final AttachmentUploadedPartRequest request = new AttachmentUploadedPartRequest();
		request.setAttachmentKey(attachmentKey);
		request.setPartId(partId);
		return Api.request("/attachment/part/uploaded", request, AttachmentUploadedPartResponse.class);
	}

	/**
	 * Returns the parts the server has on record for the key.
	 */
	public static AttachmentGetPartsResponse getAttachmentParts(final String attachmentKey) {
		final AttachmentGetPartsRequest request = new AttachmentGetPartsRequest();
		request.setAttachmentKey(attachmentKey);
		return Api.request("/attachment/parts/get", request, AttachmentGetPartsResponse.class);
	}

	/**
	 * The msisdns array is forwarded as is, as the numbers that should be allowed on this
	 * attachment.
	 */
	public static AttachmentAllowMsisdnsResponse allowMsisdns(final String attachmentKey, final long[] msisdns) {
		final AttachmentAllowMsisdnsRequest request = new AttachmentAllowMsisdnsRequest();
		request.setAttachmentKey(attachmentKey);
		request.setMsisdns(msisdns);
		return Api.request("/attachment/allow/msisdns", request, AttachmentAllowMsisdnsResponse.class);
	}
}
