/*
 * Static wrappers for the group API. Each method fills a group request from its arguments and
 * posts it with Api.request to a fixed path. Groups are created from phone-number arrays, and most
 * later calls identify the group by its int id.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.group.GroupCreateRequest;
import com.zenmevia.api.domain.group.GroupCreateResponse;
import com.zenmevia.api.domain.group.GroupGetGroupsRequest;
import com.zenmevia.api.domain.group.GroupGetGroupsResponse;
import com.zenmevia.api.domain.group.GroupGetUsersRequest;
import com.zenmevia.api.domain.group.GroupGetUsersResponse;
import com.zenmevia.api.domain.group.GroupInviteUsersRequest;
import com.zenmevia.api.domain.group.GroupInviteUsersResponse;
import com.zenmevia.api.domain.group.GroupLeaveRequest;
import com.zenmevia.api.domain.group.GroupLeaveResponse;
import com.zenmevia.api.domain.group.GroupRenameRequest;
import com.zenmevia.api.domain.group.GroupRenameResponse;
import com.zenmevia.api.domain.group.GroupSendMessageRequest;
import com.zenmevia.api.domain.group.GroupSendMessageResponse;

import java.util.Date;

public class GroupEndpoint
{
	/**
	 * Creates a group with the given name and member numbers. The array is passed as given.
	 */
	public static GroupCreateResponse create(String name, long[] msisdns)
	{
		GroupCreateRequest request = new GroupCreateRequest();
		request.setName(name);
		request.setMsisdns(msisdns);
		return Api.request("/group/create", request, GroupCreateResponse.class);
	}

	/**
	 * Sends an empty request, so the result depends only on the server-side session.
	 */
	public static GroupGetGroupsResponse getGroups()
	{
		GroupGetGroupsRequest request = new GroupGetGroupsRequest();
		return Api.request("/group/get/groups", request, GroupGetGroupsResponse.class);
	}

	public static GroupGetUsersResponse getUsers(int groupId)
	{
		GroupGetUsersRequest request = new GroupGetUsersRequest();
		request.setGroupId(groupId);
		return Api.request("/group/get/users", request, GroupGetUsersResponse.class);
	}

	/**
	 * Adds the given numbers to an existing group.
	 */
	public static GroupInviteUsersResponse inviteUsers(int groupId, long[] msisdns)
	{
		GroupInviteUsersRequest request = new GroupInviteUsersRequest();
		request.setGroupId(groupId);
		request.setMsisdns(msisdns);
		return Api.request("/group/invite/users", request, GroupInviteUsersResponse.class);
	}

	/**
	 * The quiet flag is forwarded unchanged.
	 */
	public static GroupLeaveResponse leave(int groupId, boolean quiet)
	{
		GroupLeaveRequest request = new GroupLeaveRequest();
		request.setGroupId(groupId);
		request.setQuiet(quiet);
		return Api.request("/group/leave", request, GroupLeaveResponse.class);
	}

	/**
	 * Posts to the same path as leave, but sets the group id array instead of a single id. This
	 * lets one call leave several groups.
	 */
	public static GroupLeaveResponse leaveMultipleGroups(int[] groupId, boolean quiet)
	{
		GroupLeaveRequest request = new GroupLeaveRequest();
		request.setGroupIds(groupId);
		request.setQuiet(quiet);
		return Api.request("/group/leave", request, GroupLeaveResponse.class);
	}

	/**
	 * Sends the new name for the given group id.
	 */
	public static GroupRenameResponse rename(int groupId, String name)
	{
		GroupRenameRequest request = new GroupRenameRequest();
		request.setGroupId(groupId);
		request.setName(name);
		return Api.request("/group/rename", request, GroupRenameResponse.class);
	}

	/**
	 * deviceId and dateSendOn are copied into the request unchanged. The Date is neither checked
	 * nor rounded.
	 */
	public static GroupSendMessageResponse send(int groupId, String message, int deviceId, Date dateSendOn)
	{
		GroupSendMessageRequest request = new GroupSendMessageRequest();
		request.setGroupId(groupId);
		request.setMessage(message);
		request.setDeviceId(deviceId);
		request.setDateSendOn(dateSendOn);
		return Api.request("/group/send/message", request, GroupSendMessageResponse.class);
	}
}
