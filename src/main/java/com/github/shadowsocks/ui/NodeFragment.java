/*
 * Shows the currently selected node in a header and lists every node below it. The list is built
 * once in onViewCreated from NodeServer's nodes. Tapping a row switches the node, asks the
 * callback to dismiss, and redraws the header. Tapping the header only asks for dismissal.
 */
package com.github.shadowsocks.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.server.NodeInfo;
import com.github.shadowsocks.server.NodeServer;
import com.github.shadowsocks.server.SelfServer;
import com.github.shadowsocks.utils.ActionServer;

import java.util.ArrayList;
import java.util.List;

import proxy.vpn.network.safe.R;

public class NodeFragment extends Fragment {

    private View mNodeContainer;
    private ImageView mNodeIconView;
    private ImageView mNodeVipView;
    private TextView mNodeNameView;
    private RecyclerView mRecyView;
    private NodeAdapter mRecyAdapter;
    private NodeCallback mNodeBack;

    /**
     * With this constructor mNodeBack stays null, so dismissNode does nothing.
     */
    public NodeFragment() {

    }

    public NodeFragment(NodeCallback nodeBack) {
        mNodeBack = nodeBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_node_change, container, false);
        mNodeContainer = view.findViewById(R.id.node_title_container);
        mNodeIconView = view.findViewById(R.id.node_icon);
        mNodeVipView = view.findViewById(R.id.node_vip);
        mNodeNameView = view.findViewById(R.id.node_name);
        mRecyView = view.findViewById(R.id.node_list);
        mRecyView.setLayoutManager(new LinearLayoutManager(Core.app));
        mNodeContainer.setOnClickListener(v -> dismissNode());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so every view field it touches is already bound.
        fillUi();
    }

    private void dismissNode() {
        if (mNodeBack != null) {
            mNodeBack.nodeDismiss();
        }
    }

    private void fillUi() {
        // The adapter copies the list at this moment, so later changes to NodeServer's nodes are
        // not shown until fillUi runs again.
        mRecyAdapter = new NodeAdapter(NodeServer.INSTANCE.getTotalNode());
        mRecyView.setAdapter(mRecyAdapter);
        changeNodeUi();
    }

    private void changeNodeUi() {
        NodeInfo nodeInfo = NodeServer.INSTANCE.getCurNode();
        // When no node is selected, the header falls back to the US icon and name.
        if (nodeInfo == null) {
            mNodeIconView.setImageResource(R.mipmap.ic_us);
            mNodeNameView.setText(R.string.name_us);
            return;
        }
        int resId = SelfServer.INSTANCE.getIconId(nodeInfo.iconname);
        // Only a positive id is applied; otherwise the icon keeps whatever it showed before.
        if (resId > 0) {
            mNodeIconView.setImageResource(resId);
        }
        resId = SelfServer.INSTANCE.getStringId(nodeInfo.titlename);
        if (resId > 0) {
            mNodeNameView.setText(resId);
        } else {
            if (!TextUtils.isEmpty(nodeInfo.name)) {
                mNodeNameView.setText(nodeInfo.name);
            }
        }
        if (nodeInfo.isvip) {
            mNodeVipView.setVisibility(View.VISIBLE);
        } else {
            mNodeVipView.setVisibility(View.GONE);
        }
    }

    public interface NodeCallback {
        public void nodeDismiss();
    }

    /**
     * Holds its own copy of the node list and binds each entry to a row with an icon, a name and a
     * VIP mark.
     */
    private class NodeAdapter extends RecyclerView.Adapter<NodeAdapter.NodeHolder> {

        private List<NodeInfo> mNodeList = new ArrayList<>();

        private class NodeHolder extends RecyclerView.ViewHolder {

            private ImageView mNodeIcon;
            private ImageView mNodeVip;
            private TextView mNodeName;

            public NodeHolder(View itemView) {
                super(itemView);
                mNodeIcon = itemView.findViewById(R.id.node_list_icon);
                mNodeVip = itemView.findViewById(R.id.node_list_vip);
                mNodeName = itemView.findViewById(R.id.node_list_name);
            }
        }

        public NodeAdapter(List<NodeInfo> nodeList) {
            mNodeList.addAll(nodeList);
        }

        @NonNull
        @Override
        public NodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Core.app.getApplicationContext())
                    .inflate(R.layout.layout_node_list, parent, false);
            return new NodeHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NodeHolder holder, int position) {
            NodeInfo nodeInfo = mNodeList.get(position);
            // A null entry returns early, so a recycled row keeps the content of the node it
            // showed before.
            if (nodeInfo == null) {
                return;
            }
            int resId = SelfServer.INSTANCE.getIconId(nodeInfo.iconname);
            if (resId > 0) {
                holder.mNodeIcon.setImageResource(resId);
            }
            resId = SelfServer.INSTANCE.getStringId(nodeInfo.titlename);
            // Unlike the header, a row has no fallback to nodeInfo.name when the title id is not
            // found.
            if (resId > 0) {
                holder.mNodeName.setText(resId);
            }
            holder.mNodeVip.setVisibility(nodeInfo.isvip ? View.VISIBLE : View.GONE);
            // changeNode has to run before changeNodeUi so that the header reads the newly
            // selected node; a VIP row also reports a click event first.
            holder.itemView.setOnClickListener((v -> {
                if (nodeInfo.isvip) {
                    ActionServer.INSTANCE.report("ROUTE_VIP_CLICK");
                }
                NodeServer.INSTANCE.changeNode(nodeInfo);
                dismissNode();
                changeNodeUi();
            }));
        }

        @Override
        public int getItemCount() {
            return mNodeList.size();
        }
    }
}
