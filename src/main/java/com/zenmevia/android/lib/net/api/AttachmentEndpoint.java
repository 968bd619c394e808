/*
 * Wraps the attachment API calls as static methods. Each method builds a request object, copies
 * its arguments into it and passes it to Api.request with a fixed path and the expected response
 * class. createAttachment sends a request with no fields set, and every other method identifies
 * the attachment by its key string.
 */
package com.zenmevia.android.lib.net.api;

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

public class AttachmentEndpoint
{
	/**
	 * Registers one part of an attachment, giving its type id, file name, size in bytes as an int,
	 * and whether it is a preview.
	 */
	public static AttachmentAddPartResponse addAttachmentPart(String attachmentKey, int typeId, String fileName,
			int fileSize, boolean preview)
	{
		AttachmentAddPartRequest request = new AttachmentAddPartRequest();
		request.setAttachmentKey(attachmentKey);
		request.setTypeId(typeId);
		request.setFileName(fileName);
		request.setFileSize(fileSize);
		request.setPreview(preview);
		return Api.request("/attachment/part/add", request, AttachmentAddPartResponse.class);
	}

	/**
	 * The msisdns array is set on the request as given, so an empty array sends an empty list.
	 */
	public static AttachmentAllowMsisdnsResponse allowMsisdns(String attachmentKey, long[] msisdns)
	{
		AttachmentAllowMsisdnsRequest request = new AttachmentAllowMsisdnsRequest();
		request.setAttachmentKey(attachmentKey);
		request.setMsisdns(msisdns);
		return Api.request("/attachment/allow/msisdns", request, AttachmentAllowMsisdnsResponse.class);
	}

	public static AttachmentCreateResponse createAttachment()
	{
		AttachmentCreateRequest request = new AttachmentCreateRequest();
		return Api.request("/attachment/create", request, AttachmentCreateResponse.class);
	}

	public static AttachmentGetPartsResponse getAttachmentParts(String attachmentKey)
	{
		AttachmentGetPartsRequest request = new AttachmentGetPartsRequest();
		request.setAttachmentKey(attachmentKey);
		return Api.request("/attachment/parts/get", request, AttachmentGetPartsResponse.class);
	}

	/**
	 * Reports that the part with this id under the given key has finished uploading.
	 */
	public static AttachmentUploadedPartResponse setPartUploaded(String attachmentKey, int partId)
	{
		AttachmentUploadedPartRequest request = new AttachmentUploadedPartRequest();
		request.setAttachmentKey(attachmentKey);
		request.setPartId(partId);
		return Api.request("/attachment/part/uploaded", request, AttachmentUploadedPartResponse.class);
	}
}
